/*
 * Reacts to a send result by managing the log handler's shared retry timer: result code 0 cancels
 * and clears it. A status of 500 or higher, or either of two specific result codes, starts a timer
 * that runs RetryTask every 10 seconds after a first 10-second delay. A new timer starts only when
 * none exists and maxLogFiles is nonzero, so repeated failures do not stack timers.
 */
package net.zalvovan.crash.impl;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Timer;

class ResponseListener implements HttpTask.ResponseCallback{

    final LogHandlerComponent logHandler;

    final ReportPayloads.SessionPayload task;

    ResponseListener(LogHandlerComponent logHandler, ReportPayloads.SessionPayload task){
        this.logHandler = logHandler;
        this.task = task;
    }

    @Override
    public void onResponse(OperationResult result, Map<String, List<String>> headers, String body) {
        if(result.getCode() == 0){
            if(this.logHandler.flushTimer != null) {
                this.logHandler.flushTimer.cancel();
                this.logHandler.flushTimer = null;
            }
        }else{
            if(result.getStatusCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR
                    || result.getCode() == 65537
                    || result.getCode() == 65540){
                if(this.logHandler.flushTimer == null && this.logHandler.maxLogFiles != 0) {
                    this.logHandler.flushTimer = new Timer();
                    this.logHandler.flushTimer.scheduleAtFixedRate(new RetryTask(this), 10000L, 10000L);
                }
            }
        }
    }
}
