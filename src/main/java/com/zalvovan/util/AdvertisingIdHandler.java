/*
 * Looks up the advertising ID once for each message the handler receives and hands the result to a
 * callback; the message content itself is ignored. getAdvertisingIdInfo blocks, so the lookup runs
 * on the Looper the handler was built with rather than on the thread that posts.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdHandler extends Handler {

    Context context;
    AdvertisingIdCallback advertisingIdCallback;

    public interface AdvertisingIdCallback {
        void onReceived(String adid, boolean islimitAdTrackingEnabled);
    }

    public AdvertisingIdHandler(Looper looper, Context ctx, AdvertisingIdCallback callback) {
        super(looper);
        this.context = ctx;
        this.advertisingIdCallback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any of the three caught failures leaves adInfo null. The callback then receives an empty
        // ID with limit tracking false rather than an error.
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        if (advertisingIdCallback != null) {
            String id = new String();
            boolean limitAdTracking = false;
            if (adInfo != null) {
                id = adInfo.getId();
                limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            }
            advertisingIdCallback.onReceived(id, limitAdTracking);
        }
    }
}
