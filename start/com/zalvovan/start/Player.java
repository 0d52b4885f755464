// The Unity stand-in's player: runs MkActivity under Robolectric against the backend stand-in,
// plays C# calls one line at a time and collects what came back (Unity messages, dialogs, web views).
// The app is reached only through reflection, so this compiles without the app classes.
package com.zalvovan.start;

import android.app.Application;
import android.content.pm.PackageManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.Backend;
import backend.IapApi;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Player {
    /** Handles a line whose first word is its verb; gets the rest of the line. */
    public interface LineHandler {
        Object handle(Player player, String rest) throws Exception;
    }

    /** Extra line verbs (besides "deeplink" and "jobs"); later areas add theirs, e.g. "push". */
    public static final Map<String, LineHandler> verbs = new LinkedHashMap<>();

    static {
        verbs.put("js", (player, rest) -> player.js(rest));
        verbs.put("with", WithLine::play);
        verbs.put("result", (player, rest) -> player.result(rest));
        verbs.put("follow", PageLink::follow);
    }

    public static final String ACTIVITY = "com.zalvovan.mk.MkActivity";
    public static final long QUIET_MS = 1500, BOUND_MS = 15000, STEP_MS = 50;

    public final Backend backend;
    public final ActivityController<? extends Activity> controller;
    /** What the last played line gave. */
    public Object lastReturn;
    public Throwable lastError;
    public List<String[]> lastMessages = new ArrayList<>();

    private int messagesSeen;
    private int dialogsSeen;
    private Intent lastStarted;
    private final Map<WebView, String> urlsSeen = new IdentityHashMap<>();
    private final Map<WebView, String> pagesLoaded = new IdentityHashMap<>();
    /** The app's own activities that were started, launched as Android would (e.g. the purchase activity). */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    private Player(Backend backend, ActivityController<? extends Activity> controller) {
        this.backend = backend;
        this.controller = controller;
    }

    /** Starts the backend stand-in, points the GMC2 URL setting at it and starts MkActivity. */
    public static Player launch() throws Exception {
        Backend backend = Backend.start();
        NoOutsideNetwork.install();
        // Activities get their own display-bound context, as on a device (HttpAsyncTask reads the activity's display)
        System.setProperty("robolectric.createActivityContexts", "true");
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // The permissions the manifest asks for are granted at install, as on a device
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            Shadows.shadowOf(app).grantPermissions(permissions);
        }
        // As on a device, the app has a native library directory (Robolectric leaves it null)
        app.getApplicationInfo().nativeLibraryDir = app.getApplicationInfo().dataDir + "/lib";
        PushDevice.install();   // push: FCM, time passing and notification verbs; WorkManager
        Class.forName("com.zalvovan.Configuration").getMethod("setGMC2Url", String.class).invoke(null, backend.url());
        // The app-start log URL (manifest meta-data com.zalvovan.log.AppStartLogUrl), read when the app-open log goes out
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("com.zalvovan.log.AppStartLogUrl", backend.url() + "/appstartlog");
        // The billing proxy host named by the manifest meta-data points at the stand-in too
        info.metaData.putString("net.zalvovan.m.billing.raven.proxy.host", IapApi.proxyHost(backend));
        // As Android does at the process start, the manifest's content providers are created before the activity
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        int messages = UnityPlayer.messages.size();
        int dialogs = ShadowDialog.getShownDialogs().size();
        Class<? extends Activity> cls = Class.forName(ACTIVITY).asSubclass(Activity.class);
        Player player = new Player(backend, Robolectric.buildActivity(cls).setup());
        player.messagesSeen = messages;
        player.dialogsSeen = dialogs;
        WebViewPage.install();   // web views: page verb, cookie manager
        DialogTaps.install();   // game review, terms of service: tap, date and result verbs, store app
        return player;
    }

    public Activity activity() {
        return controller.get();
    }

    /** Runs one line, idles until answers stop, and gives the report: "> line", return, unity messages, dialogs. */
    public String play(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) return "";
        StringBuilder out = new StringBuilder("> ").append(text).append('\n');
        lastReturn = null;
        lastError = null;
        boolean hasReturn = false;
        try {
            Object[] result = run(text);
            hasReturn = result.length > 0;
            lastReturn = hasReturn ? result[0] : null;
        } catch (Throwable e) {
            lastError = e instanceof InvocationTargetException ? e.getCause() : e;
        }
        String report = collect();
        if (hasReturn) out.append("  return: ").append(show(lastReturn)).append('\n');
        if (lastError != null) out.append("  error: ").append(lastError).append('\n');
        return out.append(report).toString();
    }

    /** Runs one line without idling. Gives {} for a void call, else {value}. */
    public Object[] run(String line) throws Throwable {
        String text = line.trim().replace("${backend}", backend.url());
        int space = text.indexOf(' ');
        String head = space < 0 ? text : text.substring(0, space);
        String rest = space < 0 ? "" : text.substring(space + 1).trim();
        if (head.equals("deeplink")) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
            return new Object[0];
        }
        if (head.equals("jobs")) return new Object[] {runJobs()};
        if (verbs.containsKey(head)) return new Object[] {verbs.get(head).handle(this, rest)};
        return call(head, args(rest));
    }

    /** Calls the static method Class.method with these arguments; {} for void, else {value}. */
    public static Object[] call(String target, List<String> args) throws Throwable {
        int dot = target.lastIndexOf('.');
        if (dot < 0) throw new IllegalArgumentException("not Class.method: " + target);
        Class<?> cls = find(target.substring(0, dot));
        String name = target.substring(dot + 1);
        Exception last = new NoSuchMethodException(cls.getName() + "." + name + " with " + args.size() + " arguments");
        List<Method> methods = new ArrayList<>();
        // private statics too: C# reaches them through JNI
        LinkedHashSet<Method> all = new LinkedHashSet<>(Arrays.asList(cls.getMethods()));
        all.addAll(Arrays.asList(cls.getDeclaredMethods()));
        for (Method m : all) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.size()) methods.add(m);
        }
        // typed overloads first, so "5" goes to an int before a String
        methods.sort(Comparator.comparingLong(m -> Arrays.stream(m.getParameterTypes()).filter(t -> t == String.class).count()));
        for (Method m : methods) {
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) values[i] = convert(args.get(i), m.getParameterTypes()[i]);
            } catch (Exception e) {
                last = e;
                continue;
            }
            try {
                m.setAccessible(true);
                Object value = m.invoke(null, values);
                return m.getReturnType() == void.class ? new Object[0] : new Object[] {value};
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw last;
    }

    private static Class<?> find(String name) throws ClassNotFoundException {
        if (name.equals("MkActivity")) return Class.forName(ACTIVITY);
        try {
            return Class.forName("com.zalvovan.unity." + name);
        } catch (ClassNotFoundException e) {
            return Class.forName(name);
        }
    }

    /** Converts one argument to a parameter type; an unquoted null is null. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(String arg, Class<?> type) throws Exception {
        if (arg == null) {
            if (type.isPrimitive()) throw new IllegalArgumentException("null for " + type);
            return null;
        }
        if (type == String.class || type == Object.class || type == CharSequence.class) return arg;
        if (type == int.class || type == Integer.class) return Integer.decode(arg);
        if (type == long.class || type == Long.class) return Long.decode(arg);
        if (type == float.class || type == Float.class) return Float.parseFloat(arg);
        if (type == double.class || type == Double.class) return Double.parseDouble(arg);
        if (type == short.class || type == Short.class) return Short.decode(arg);
        if (type == byte.class || type == Byte.class) return Byte.decode(arg);
        if (type == boolean.class || type == Boolean.class) {
            if (!arg.equals("true") && !arg.equals("false")) throw new IllegalArgumentException("not a boolean: " + arg);
            return Boolean.parseBoolean(arg);
        }
        if (type == String[].class) {
            String list = arg.startsWith("[") && arg.endsWith("]") ? arg.substring(1, arg.length() - 1) : arg;
            if (list.isBlank()) return new String[0];
            String[] items = list.split(",");
            for (int i = 0; i < items.length; i++) items[i] = items[i].trim().replaceAll("^\"|\"$", "");
            return items;
        }
        if (type == JSONObject.class) return new JSONObject(arg);
        if (type == JSONArray.class) return new JSONArray(arg);
        if (type.isEnum()) return Enum.valueOf((Class) type, arg);
        if (type.isInterface()) return proxy(arg, type);
        throw new IllegalArgumentException("cannot make a " + type.getName() + " from " + arg);
    }

    /** Splits arguments: words, "quoted strings" (with \" escapes), and {...} / [...] JSON with balanced brackets. */
    public static List<String> args(String text) {
        List<String> out = new ArrayList<>();
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < n && text.charAt(i) != '"'; i++) {
                    char d = text.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        d = text.charAt(++i);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d;
                    }
                    sb.append(d);
                }
                i++;
                out.add(sb.toString());
            } else if (c == '{' || c == '[') {
                int start = i, depth = 0;
                boolean inString = false;
                for (; i < n; i++) {
                    char d = text.charAt(i);
                    if (inString) {
                        if (d == '\\') i++;
                        else if (d == '"') inString = false;
                    } else if (d == '"') inString = true;
                    else if (d == '{' || d == '[') depth++;
                    else if ((d == '}' || d == ']') && --depth == 0) break;
                }
                i = Math.min(i + 1, n);
                out.add(text.substring(start, i));
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(text.charAt(i))) i++;
                String word = text.substring(start, i);
                out.add(word.equals("null") ? null : word);
            }
        }
        return out;
    }

    /** Idles the main looper until no new Unity message, dialog or backend request for QUIET_MS (at most BOUND_MS). */
    public void idle() {
        long start = System.currentTimeMillis(), lastChange = start;
        int messages = -1, dialogs = -1, served = -1;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            long now = System.currentTimeMillis();
            int m = UnityPlayer.messages.size(), d = ShadowDialog.getShownDialogs().size(), s = backend.served();
            if (m != messages || d != dialogs || s != served) {
                messages = m;
                dialogs = d;
                served = s;
                lastChange = now;
            }
            if (now - lastChange >= QUIET_MS || now - start >= BOUND_MS) break;
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /** Idles, then reports what is new: Unity messages, dialogs, web view URLs, started activities. */
    public String collect() {
        idle();
        StringBuilder out = new StringBuilder();
        lastMessages = newMessages();
        for (String[] m : lastMessages) out.append("  unity: ").append(String.join(" ", Arrays.asList(m))).append('\n');
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            out.append("  dialog: ").append(dialog.getClass().getName());
            if (dialog instanceof AlertDialog) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (message != null) out.append(" \"").append(message).append('"');
            }
            out.append('\n');
        }
        roots().forEach((root, owner) -> {
            for (WebView web : webViews(root, new ArrayList<>())) {
                String url = shadowOf(web).getLastLoadedUrl();
                if (url != null && !url.equals(urlsSeen.put(web, url))) {
                    out.append("  webview: ").append(owner).append(' ').append(url).append('\n');
                }
            }
        });
        Intent started;
        boolean launching = false;
        while ((started = shadowOf(activity()).getNextStartedActivity()) != null) {
            out.append("  activity: ").append(started).append('\n');
            lastStarted = started;
            Class<? extends Activity> cls = appActivity(started);
            if (cls != null) {
                ActivityController<? extends Activity> c;
                try {
                    c = Robolectric.buildActivity(cls, started).setup();
                } catch (Throwable e) {
                    out.append("  activity not run here: ").append(e).append('\n');
                    continue;
                }
                launched.add(c);
                launching = true;
                if (c.get().isFinishing()) {
                    // it finished at once: its result goes back to MkActivity, as Android delivers it
                    int code = shadowOf(c.get()).getResultCode();
                    out.append("  activity result: ").append(code).append('\n');
                    shadowOf(activity()).receiveResult(started, code, shadowOf(c.get()).getResultIntent());
                }
            }
        }
        return launching ? out.append(collect()).toString() : out.toString();
    }

    /** "result OK|CANCELED|n": the last activity MkActivity started finishes with this result code and no data. */
    private Object result(String rest) {
        String code = rest.trim();
        int resultCode = code.equals("OK") ? Activity.RESULT_OK : code.equals("CANCELED") ? Activity.RESULT_CANCELED : Integer.parseInt(code);
        if (lastStarted == null) throw new IllegalStateException("no activity was started");
        shadowOf(activity()).receiveResult(lastStarted, resultCode, null);
        return resultCode;
    }

    /** The class of an activity of this app that the intent names, or null. */
    private Class<? extends Activity> appActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(activity().getPackageName())) return null;
        try {
            return Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /** Views that may hold web views: the windows of the activities and dialogs, and the views the launched
     *  activities keep (a web view waiting for its page before it is shown). */
    private Map<View, String> roots() {
        Map<View, String> roots = new LinkedHashMap<>();
        roots.put(activity().getWindow().getDecorView(), activity().getClass().getName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) roots.put(dialog.getWindow().getDecorView(), dialog.getClass().getName());
        }
        for (ActivityController<? extends Activity> c : launched) {
            Activity a = c.get();
            if (a.isFinishing()) continue;
            roots.put(a.getWindow().getDecorView(), a.getClass().getName());
            for (Field field : a.getClass().getDeclaredFields()) {
                if (!View.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    View view = (View) field.get(a);
                    if (view != null) roots.putIfAbsent(view, a.getClass().getName());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return roots;
    }

    /** "js Name.method arg…": the page in a web view calls the app's JavaScript interface Name. The page is first
     *  reported loaded to the web view's client, as Robolectric loads no page. */
    private Object js(String rest) throws Exception {
        List<String> args = args(rest);
        String target = args.remove(0);
        int dot = target.indexOf('.');
        List<WebView> webs = new ArrayList<>();
        roots().keySet().forEach(root -> webViews(root, webs));
        for (int i = webs.size() - 1; i >= 0; i--) {
            WebView web = webs.get(i);
            Object bridge = shadowOf(web).getJavascriptInterface(target.substring(0, dot));
            if (bridge == null) continue;
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.startsWith("javascript:") && !url.equals(pagesLoaded.put(web, url)) && shadowOf(web).getWebViewClient() != null) {
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(target.substring(dot + 1)) && m.getParameterCount() == args.size()) {
                    return m.invoke(bridge, args.toArray());
                }
            }
        }
        throw new IllegalArgumentException("no web view has the JavaScript interface " + target);
    }

    /** Unity messages that arrived since the last look, as {gameObject, method, message}. */
    public List<String[]> newMessages() {
        synchronized (UnityPlayer.messages) {
            List<String[]> list = new ArrayList<>(UnityPlayer.messages.subList(messagesSeen, UnityPlayer.messages.size()));
            messagesSeen = UnityPlayer.messages.size();
            return list;
        }
    }

    /** A C# AndroidJavaProxy named name: each call on it is a message to Unity {name, method, arguments}. */
    static Object proxy(String name, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(self) : name;
            }
            String text = args == null ? "" : Arrays.deepToString(args);
            synchronized (UnityPlayer.messages) {
                UnityPlayer.messages.add(new String[] {name, method.getName(), text});
            }
            Class<?> r = method.getReturnType();
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }

    /** Runs the jobs the JobScheduler holds, as Android does once their constraints are met; gives their number. */
    @SuppressWarnings("unchecked")
    public int runJobs() throws Exception {
        JobScheduler scheduler = activity().getSystemService(JobScheduler.class);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            scheduler.cancel(job.getId());
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(job.getService().getClassName());
            JobService service = (JobService) Robolectric.buildService(cls).create().bind().get();
            // the widest JobParameters constructor, filled from the job
            Constructor<?> c = Arrays.stream(JobParameters.class.getDeclaredConstructors())
                    .max(Comparator.comparingInt(Constructor::getParameterCount)).get();
            Class<?>[] types = c.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == int.class ? (Object) job.getId() : types[i] == PersistableBundle.class ? job.getExtras()
                        : types[i] == Bundle.class ? job.getTransientExtras()
                        : types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
            }
            c.setAccessible(true);
            service.onStartJob((JobParameters) c.newInstance(values));
        }
        return jobs.size();
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) webViews(group.getChildAt(i), found);
        }
        return found;
    }

    private static String show(Object value) {
        return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    }
}
