/*
 * Base for a unit of work whose run may complete later; a subclass calls finish when done so the
 * listener set by ConcurrentWorkHelper counts it.
 */
package net.zalvovan.m.billing.raven.helper;

public abstract class ConcurrentWork {

    public abstract void run();


    private FinishListener listener;

    public void setFinishListener(FinishListener listener) {
        this.listener = listener;
    }

    protected void finish() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    interface FinishListener {
        void onFinish();
    }
}
