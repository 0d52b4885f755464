/*
 * On each timer tick, resends the listener's session payload and decrements the handler's
 * maxLogFiles, cancelling and clearing the shared timer when it reaches zero.
 */
package net.zalvovan.crash.impl;

import java.util.TimerTask;

class RetryTask extends TimerTask{

    final ResponseListener listener;

    RetryTask(ResponseListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.logHandler.sendMetaInfo(listener.task);
        this.listener.logHandler.maxLogFiles--;
        if(this.listener.logHandler.maxLogFiles == 0){
            this.listener.logHandler.flushTimer.cancel();
            this.listener.logHandler.flushTimer = null;
        }
    }
}
