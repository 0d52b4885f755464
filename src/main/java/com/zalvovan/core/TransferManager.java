package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * kit 이름별 Transfer plugin 으로 message 전달.
 */
public class TransferManager {
    private static final String TAG = "TransferManager";
    private static final TransferManager instance = new TransferManager();

    private final ConcurrentHashMap<String, ITransfer> transfers = new ConcurrentHashMap<>();

    public static TransferManager getInstance() {
        return instance;
    }

    public void addTransfer(ITransfer transfer) {
        transfers.put(transfer.getKitName(), transfer);
    }

    public boolean send(String kitName, Transfer.TransferMessage message) {
        ITransfer transfer = transfers.get(kitName);
        if (transfer == null) {
            Log.w(TAG, "No transfer kit : " + kitName);
            return false;
        }
        transfer.onReceived(message);
        return true;
    }
}
