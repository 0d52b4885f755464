/*
 * Runs submitted tasks one at a time, in submission order, on one background thread owned by a
 * lazily created singleton.
 */
package com.zalvovan.log.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogThread {
    private BlockingQueue<Runnable> blockingQueue;
    private Thread consumerThread;

    /**
     * The loop never ends; an exception from a task is printed and the next task is taken, so one
     * failing task does not stop the queue.
     */
    private LogThread() {
        blockingQueue = new LinkedBlockingQueue<Runnable>();
        consumerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Runnable runnable = blockingQueue.take();
                        if (runnable != null) {
                            runnable.run();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        consumerThread.start();
    }

    /**
     * The queue is unbounded, so put does not wait for the consumer.
     */
    public void put(Runnable runnable) {
        try {
            blockingQueue.put(runnable);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static LogThread getInstance() {
        return LogThreadHolder.instance;
    }

    /**
     * The holder delays creating the singleton and its thread until getInstance is first called.
     */
    private static class LogThreadHolder {
        static LogThread instance = new LogThread();
    }
}
