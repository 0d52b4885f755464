/*
 * Fetches a jar of code by broadcast from the companion package and forwards calls to classes
 * inside it through reflection. initialize validates its inputs and requires an installed
 * instrumentation that targets that package. It then deletes any old jar under files/tas,
 * registers a receiver whose handler thread writes the reply bytes to that file, sends the request
 * and waits up to 500 ms on a latch. After that it builds a DexClassLoader over the file, resolves
 * the static send methods and calls the loaded initialize. Until then the send methods are only
 * logged and getPhysicalScreenSize returns null.
 */
package com.zalvovan.tas.loader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasManager {

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily and only once.
     */
    private static class InstanceHolder {

        static TasManager instance = new TasManager();
    }

    /**
     * Set by the initialize call that claims it and cleared on each of that call's failure paths;
     * it stays true after a success, so later initialize calls return false.
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);

    /**
     * Assigned once the jar file is readable, before the loaded class is resolved;
     * getPhysicalScreenSize tests it for null.
     */
    private DexClassLoader classLoader = null;
    /**
     * Static methods of the loaded class, invoked with a null receiver; they stay null until
     * initialize resolves them.
     */
    private Method sendMessageMethod = null;
    private Method sendAsyncMessageMethod = null;

    private TasManager() {
    }

    public static TasManager getInstance() {
        return InstanceHolder.instance;
    }

    public boolean initialize(Context context, OnMessageListener listener) {

        // compareAndSet claims the flag atomically, so a concurrent or repeated call returns false
        // here without changing any state.
        if (!(initStarted.compareAndSet(false, true))) {

            Log.i("TAS-SDK", "SDK has already proceed init process");
            return false;
        }

        // Only an Activity or an Application is accepted; a Service context, for example, is
        // rejected.
        if (context == null || !(context instanceof Activity || context instanceof Application)) {

            Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
            initStarted.set(false);
            return false;
        }

        if (listener == null) {

            Log.i("TAS-SDK", "SDK initialized fail - " +
                    "OnMessageListener is not valid");
            initStarted.set(false);
            return false;
        }

        if (!isSupportedEnvironment(context)) {

            Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
            initStarted.set(false);
            return false;
        }

        File outputDir = new File(context.getFilesDir(), "tas");

        if (!(outputDir.exists()) && !(outputDir.mkdir())) {

            Log.i("TAS-SDK", "SDK initialized fail - " +
                    "Failed to create dir on internal storage");
            initStarted.set(false);
            return false;
        }

        // Deleting the old jar means the exists and canRead check further down only passes when
        // this run's reply was actually written.
        File destinatedFile = new File(outputDir, "expansion.jar");
        if (destinatedFile.exists()) {

            destinatedFile.delete();
        }

        // Counted down by the handler once a reply is processed, whether or not the write
        // succeeded, so a bad reply ends the wait early.
        CountDownLatch countDown = new CountDownLatch(1);

        // The receiver is registered before the request goes out, so a reply cannot arrive while
        // no receiver is listening.
        registerContentReceiver(context, countDown, destinatedFile);
        requestContent(context);

        try {

            // Blocks the calling thread; await returns false when 500 ms pass with no reply.
            boolean await = countDown.await(500, TimeUnit.MILLISECONDS);
            // Unregistering straight away keeps later replies from reaching the handler once this
            // attempt is decided.
            unregisterContentReceiver(context);

            if (!await) {

                Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                initStarted.set(false);
                return false;
            }

        } catch (InterruptedException e) {

            unregisterContentReceiver(context);
            Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
            initStarted.set(false);
            return false;
        }

        boolean isInitialized = false;

        try {

            String absolutePath = destinatedFile.getAbsolutePath();

            if (!(TextUtils.isEmpty(absolutePath)) && destinatedFile.exists() &&
                    destinatedFile.canRead()) {

                // getCodeCacheDir exists from API 21; older releases use the cache dir as the
                // optimized-dex output directory.
                if (Build.VERSION.SDK_INT >= 21) {

                    classLoader = new DexClassLoader(absolutePath, context.getCodeCacheDir()
                            .getAbsolutePath(), null, context.getClassLoader());

                } else {

                    classLoader = new DexClassLoader(absolutePath, context.getCacheDir()
                            .getAbsolutePath(), null, context.getClassLoader());
                }

                Class<?> tasExpansionClass = classLoader
                        .loadClass("com.zalvovan.tas.expansion.TasExpansion");

                // setSdkVersion is optional: if the loaded class lacks it, the
                // NoSuchMethodException is ignored and loading continues.
                try {

                    Method setSdkVersionMethod = tasExpansionClass.
                            getDeclaredMethod("setSdkVersion", String.class);
                    setSdkVersionMethod.invoke(null, getVersion());

                } catch (NoSuchMethodException e) {

                    // do nothing
                }

                // Both send methods are resolved before initialize is invoked; if either is
                // missing, the exception is caught below and the whole call fails.
                sendMessageMethod = tasExpansionClass.getDeclaredMethod("sendMessage",
                        int.class, String.class);
                sendAsyncMessageMethod = tasExpansionClass.getDeclaredMethod("sendAsyncMessage",
                        String.class);

                Method initMethod = tasExpansionClass.getDeclaredMethod("initialize",
                        Context.class, Object.class);

                // A null return would throw NullPointerException on unboxing, and the catch below
                // then treats it as a failure.
                isInitialized = (boolean) initMethod.invoke(null, context, listener);
            }

        } catch (Exception e) {

            Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
        }

        if (isInitialized) {

            Log.i("TAS-SDK", "SDK initialized success");
            return true;
        }

        Log.i("TAS-SDK", "SDK initialized fail");
        initStarted.set(false);
        return false;
    }

    /**
     * Any exception, including the null Method before a successful initialize, is logged and
     * dropped; the caller gets no result.
     */
    public void sendAsyncMessage(String msg) {

        try {

            sendAsyncMessageMethod.invoke(null, msg);

        } catch (Exception e) {

            Log.i("TAS-SDK", "sendAsyncMessage exception");
        }
    }

    public void sendMessage(int msgId, String msg) {

        try {

            sendMessageMethod.invoke(null, msgId, msg);

        } catch (Exception e) {

            Log.i("TAS-SDK", "sendMessage exception");
        }
    }

    /**
     * Returns null when no class loader exists, when the helper class or method cannot be found,
     * when the call throws, or when it returns null.
     */
    public Point getPhysicalScreenSize(Context context) {

        Point physicalSize = null;

        if (classLoader != null) {

            try {

                Class<?> tasExpansionClass = classLoader
                        .loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");

                Method method = tasExpansionClass.getDeclaredMethod("getPhysicalScreenSize",
                        Context.class);
                Object object = method.invoke(null, context);

                if (object != null) {

                    physicalSize = (Point) object;
                }

            } catch (Exception e) {

                Log.i("TAS-SDK", "getDevicePhysicalScreenSize exception");
            }

        } else {

            Log.d("TAS-SDK", "The dexClassLoader is not available.");
        }

        return physicalSize;
    }

    /**
     * Runs on the handler thread passed to registerReceiver and hands the payload to the same
     * handler as message 0.
     */
    private BroadcastReceiver contentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.i("TAS-SDK", "Received - action= " + action);

            if (action.equals("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT")) {

                // The payload may be null; the handler treats null and empty the same way.
                byte[] contentBytes = intent.getByteArrayExtra(Intent.EXTRA_STREAM);

                Message message = handler.obtainMessage(0, contentBytes);
                handler.sendMessage(message);
            }
        }
    };

    private void requestContent(Context context) {

        if (context == null) {

            return;
        }

        // setPackage addresses the request only to the companion package; the reply must carry a
        // tascontent URI to match the filter below.
        Intent request = new Intent("com.zalvovan.tas.action.GET_TAS_CONTENT");
        request.setPackage("com.zalvovan.tasmanager");
        request.setData(Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null));

        Log.d("TAS-SDK", "send request for content");

        context.sendBroadcast(request);
    }

    private void registerContentReceiver(Context context, CountDownLatch countDownLatch,
                                         File destinatedFile) {

        if (context == null || countDownLatch == null || destinatedFile == null) {

            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT");
        // With a data scheme in the filter, a reply without a matching tascontent URI is not
        // delivered.
        intentFilter.addDataScheme("tascontent");

        // Each register call starts a new HandlerThread, named after the app package.
        HandlerThread handlerThread = new HandlerThread(context.getPackageName() + "_" +
                ContentWriteHandler.class.getSimpleName() + "Thread");
        handlerThread.start();

        handler = new ContentWriteHandler(handlerThread.getLooper(), countDownLatch,
                destinatedFile);

        // Passing the handler as scheduler runs onReceive on that thread. Otherwise, if initialize
        // were called on the main thread, the reply would wait behind the blocked await until the
        // timeout.
        context.registerReceiver(contentReceiver, intentFilter, null, handler);
    }

    private ContentWriteHandler handler;

    class ContentWriteHandler extends Handler {

        private CountDownLatch latch;
        private File file;

        public ContentWriteHandler(Looper looper, CountDownLatch countDownLatch,
                                   File destinatedFile) {

            super(looper);
            this.latch = countDownLatch;
            this.file = destinatedFile;
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {

                byte[] contentBytes = (byte[]) msg.obj;

                // A null or empty payload writes nothing, so the deleted jar stays absent and
                // initialize fails its readability check.
                if (contentBytes == null || contentBytes.length <= 0) {

                    file = null;

                } else {

                    try {

                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(contentBytes);
                        fos.close();

                    } catch (IOException | NullPointerException e) {

                        file = null;
                    }
                }

                // Always counted down after message 0, so initialize stops waiting as soon as any
                // reply is handled.
                latch.countDown();
            }
        }
    }

    private void unregisterContentReceiver(Context context) {

        if (context == null) {

            return;
        }

        // Dropping the handler reference keeps later unregistered replies out of this attempt's
        // state.
        if (handler != null) {

            handler = null;
        }

        try {

            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example when registration returned early on null input; that case is
            // ignored.
            context.unregisterReceiver(contentReceiver);

        } catch (IllegalArgumentException ignored) {
        }
    }

    private boolean isSupportedEnvironment(Context context) {

        boolean isSupported = false;

        if (context == null) {

            return false;
        }

        PackageManager pm = context.getPackageManager();
        if (pm != null) {

            // queryInstrumentation with a null package lists instrumentation declared by all
            // installed packages; the environment is supported only if one targets the companion
            // package.
            List<InstrumentationInfo> instrumentationList = pm.queryInstrumentation(null, 0);

            for (InstrumentationInfo instrumentationInfo : instrumentationList) {

                if (instrumentationInfo.targetPackage.equals("com.zalvovan.tasmanager")) {

                    isSupported = true;
                    break;
                }
            }
        }

        return isSupported;
    }

    /**
     * Also passed to the loaded class through setSdkVersion during initialize.
     */
    public String getVersion() { return "v1.3.7"; }
}
