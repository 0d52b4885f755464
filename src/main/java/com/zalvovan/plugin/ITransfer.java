package com.zalvovan.plugin;

/**
 * kit 이름으로 message 를 받는 plugin (nmplugin.xml &lt;Transfer&gt;).
 */
public interface ITransfer {
    String getKitName();

    void onReceived(Transfer.TransferMessage transferMessage);
}
