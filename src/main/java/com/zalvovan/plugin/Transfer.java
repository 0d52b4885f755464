package com.zalvovan.plugin;

import android.os.Bundle;

/**
 * kit 사이에 주고받는 message.
 */
public class Transfer {
    public static class TransferMessage {
        public String action;
        public Bundle requestParams;

        public TransferMessage(String action, Bundle requestParams) {
            this.action = action;
            this.requestParams = requestParams;
        }
    }
}
