/*
 * Runs a list of ConcurrentWork items and calls a listener on the Android main thread once all
 * have called finish or a timeout passes. A background thread starts each work in list order,
 * counting finishes on a CountDownLatch sized to the list, then waits up to the timeout. The
 * listener is posted on the empty-list, completed, timed-out and interrupted paths alike.
 */
package net.zalvovan.m.billing.raven.helper;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConcurrentWorkHelper {


    private static final String TAG = "ConcurrentWorkHelper";

    public static void waitForAllDone(final List<ConcurrentWork> workList, final FinishAllListener listener) {
        // Uses a default timeout of 15 seconds.
        waitForAllDone(workList, 15, listener);
    }


    public static void waitForAllDone(final List<ConcurrentWork> workList, final long timeoutSec, final FinishAllListener listener) {


        // A null or empty list skips the background thread but still posts the callback, so
        // callers get the same asynchronous main-thread delivery.
        if (workList == null || workList.size() == 0) {
            Log.d(TAG, "workList null or empty.");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinishAll();
                }
            });
        } else {


            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int size = workList.size();
                    Log.d(TAG, "[" + Thread.currentThread().getName() + "-" + hashCode() + "] " + size + " works Start.");

                    // Sized to the list, so the wait ends once finish has been called that many
                    // times in total.
                    final CountDownLatch countDownLatch = new CountDownLatch(size);

                    for (final ConcurrentWork work : workList) {

                        Log.d(TAG, "[" + hashCode() + "-" + work.hashCode() + "] work Run.");
                        // The listener is attached before run, so a work that finishes
                        // synchronously inside run is still counted.
                        work.setFinishListener(new ConcurrentWork.FinishListener() {
                            @Override
                            public void onFinish() {
                                Log.d(TAG, "[" + work.hashCode() + "] work Finish. (" + (countDownLatch.getCount() - 1) + ")");
                                countDownLatch.countDown();
                            }
                        });

                        // run is called on this background thread, one work after another; works
                        // that do their job elsewhere and call finish later overlap in time.
                        work.run();


                    }

                    try {
                        // await returns false on timeout; e.g. with 3 works and 2 finished after
                        // 15 seconds the log shows Timeout. 1/3, and the listener is still called.
                        if (countDownLatch.await(timeoutSec, TimeUnit.SECONDS)) {
                            Log.d(TAG, "[" + Thread.currentThread().getName() + "-" + hashCode() + "] " + size + " works Done.");
                        } else {
                            Log.d(TAG, "[" + Thread.currentThread().getName() + "-" + hashCode() + "] Timeout. " + countDownLatch.getCount() + "/" + size);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt also falls through to the callback below.
                        e.printStackTrace();
                    }

                    // The listener runs on the main looper, not on this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinishAll();
                        }
                    });
                }

            }).start();
        }
    }


    public interface FinishAllListener {
        void onFinishAll();
    }


}
