/*
 * Fetches the device advertising ID whenever any message reaches this handler, on the thread of
 * the looper it was built with, and passes the ID and the limit-ad-tracking flag to the callback.
 * The lookup blocks, so that looper should not be the main one.
 */
package app.advertising;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdvertisingIdHandler extends Handler {
	Context context;
	AdvertisingIdCallback advertisingIdCallback;
	
	public AdvertisingIdHandler(Looper looper, Context context, AdvertisingIdCallback advertisingIdCallback) {
		super(looper);
		this.context = context;
		this.advertisingIdCallback = advertisingIdCallback;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			
			if (advertisingIdCallback != null)
				advertisingIdCallback.onReceived(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
		} catch (Exception e) {
			e.printStackTrace();
			// A failed lookup still answers, with a null ID and the flag false.
			if (advertisingIdCallback != null)
				advertisingIdCallback.onReceived(null, false);
		}
	}

	public interface AdvertisingIdCallback {
		public void onReceived(String advertisingId, boolean disabled);
	}
}
