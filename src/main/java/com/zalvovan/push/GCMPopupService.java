/*
 * Shows a pushed message as a floating overlay window and, when the run button is tapped, opens
 * the app or a link. onStartCommand reads the title, message, image path, link and push id from
 * the intent extras and URL-decodes the text. When isShowPopup is false it launches straight away;
 * otherwise it inflates the nm_push_layout resource and adds it to the WindowManager. The fields
 * windowManager and pushLayout are shared with the button listeners, which detach the overlay
 * through removePushLayout. The run button then goes through startActivity(int), which reads
 * gameCode from the nmconfiguration XML resource, logs the execute event, starts the target and
 * cancels the notification.
 */
package com.zalvovan.push;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParser;

public class GCMPopupService extends Service
{
    private static final String TAG = "net.zalvovan.push.GCMPopupService";

    /**
     * Kept in fields so the touch listeners can detach the overlay later; both are set only after
     * the permission check in onStartCommand has passed.
     */
    private WindowManager windowManager;
    private View pushLayout;

    /**
     * Filled from the intent extras on each start command; url picks the launch target in
     * startActivity(int), and pushId is sent with the execute log.
     */
    private String title;
    private String message;
    private String imageUrl;
    private String url;
    private String pushId;

    /**
     * Relies on windowManager already being set, which onStartCommand does just before its own
     * call here. Does nothing while no layout has been inflated yet.
     */
    private void removePushLayout()
    {
        if (pushLayout == null)
            return;

        windowManager.removeView(pushLayout);
    }
    
    /**
     * Walks the pull parser event by event and remembers the name of the last start tag. Each text
     * event under a tag named gameCode (case-insensitive) overwrites the result, so the last one
     * wins. If parsing throws, the exception is logged and whatever was found before the failure
     * is returned, or the empty string if nothing was.
     */
    private String loadGameCode(XmlPullParser xpp)
    {
    	String gameCode = "";
    	try
    	{
    		String tag = null;
    		int eventType = xpp.getEventType();
    		
    		while(eventType != XmlPullParser.END_DOCUMENT)
    		{
    			if (eventType == XmlPullParser.START_TAG)
    				tag = xpp.getName();
    			else if (eventType == XmlPullParser.TEXT)
    			{
    				if (true == tag.equalsIgnoreCase("gameCode"))
    				{
    					gameCode = xpp.getText();
    				}
    			}
    			
    			// Advancing on every event type is what lets the loop reach END_DOCUMENT.
    			eventType = xpp.next();
    		}
    	}
    	catch(Exception e)
    	{
    		Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.");
    		e.printStackTrace();
    	}
    	
    	return gameCode;
    }

    /**
     * The execute log is sent only when the nmconfiguration XML resource exists; a missing
     * resource is only warned about, and the launch still goes ahead. The notification id comes
     * from the caller: the notificationID extra on the no-popup path, and 0 from the run button.
     */
    private void startActivity(int notificationID)
    {
        Log.v(TAG, "startActivity : " + notificationID);

        // getIdentifier returns 0 when the package has no xml resource with that name.
        int resXml = getResources().getIdentifier("nmconfiguration", "xml", getPackageName());
        if ( 0 != resXml )
        {
        	XmlResourceParser xrp = getResources().getXml(resXml);
        	
        	String gameCode = loadGameCode(xrp);
        	
        	
        	ZalvovanLog.receivedPushExecute(GCMPopupService.this, gameCode, pushId);
        }            
        else
        {
        	Log.w(TAG, "nmconfiguration.xml file is not found.");
        }      

        Intent intent;
        // With no url, the app's own launch intent is reused. SINGLE_TOP avoids stacking a second
        // copy of the top activity, and NEW_TASK is needed because a Service has no task of its
        // own. With a url, ACTION_VIEW hands it to whichever app handles that scheme, for example
        // a browser for an https link.
        if(TextUtils.isEmpty(url))
        {
            String className = getPackageName();
            intent = getPackageManager().getLaunchIntentForPackage(className);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationID);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG,"GCMPopupService onStartCommand");
        // Hands over the application context before anything else, including the early exits
        // below.
        ActivityManager.getInstance().setApplicationContext(getApplicationContext());
        // A null intent or missing extras leaves nothing to show, so the service stops without
        // drawing.
        if (null == intent)
        {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Dumps every extra for debugging: the bundle's own toString, then one key and value per
        // line.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Push data : ");
        stringBuffer.append(extras.toString());
        for (String key : extras.keySet())
        {
            stringBuffer.append("\n");
            stringBuffer.append(key);
            stringBuffer.append(" : ");
            stringBuffer.append(extras.get(key));
        }
        Log.d(TAG, stringBuffer.toString());

        title = extras.getString("title");
        message = extras.getString("message");

        // Text arrives URL-encoded. For example, "Hello%20World" becomes "Hello World".
        title = decodeString(title);
        message = decodeString(message);

        imageUrl = extras.getString("pushPopupImageFilePath");
        url = extras.getString("url");

        pushId = extras.getString("pushId");
        // A missing or empty pushId becomes "0", so the execute log always carries an id.
        if(TextUtils.isEmpty(pushId))
        	pushId = "0";
        
        // isShowPopup defaults to true. False skips the overlay and launches at once, using the
        // notificationID extra (0 if it is absent).
        boolean isShowPopup = extras.getBoolean("isShowPopup", true);
        if (isShowPopup == false)
        {
            int id = extras.getInt("notificationID");
            startActivity(id);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Drawing over other apps needs SYSTEM_ALERT_WINDOW; without it the push is dropped and no
        // overlay is shown.
        if (Utils.checkPermission(this, "android.permission.SYSTEM_ALERT_WINDOW") == false)
        {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Removes any overlay this instance added on an earlier start command before a new one is
        // inflated.
        removePushLayout();

        // Resources are looked up by name at run time. An id of 0 means the app has no such
        // layout, so the service stops.
        int pushLayoutID = Utils.getResourceId(getApplicationContext(), "layout", "nm_push_layout");
        if(pushLayoutID == 0)
        {
            Log.e("ZalvovanS.Push", "Layout not found : nm_push_layout.xml");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        pushLayout = LayoutInflater.from(getApplicationContext()).inflate(pushLayoutID, null);

        int buttonCloseID = Utils.getResourceId(getApplicationContext(), "id", "nm_push_close");
        Button buttonClose = (Button) pushLayout.findViewById(buttonCloseID);
        // A release (ACTION_UP) closes the popup and consumes the event. Every other touch action
        // stops the service and returns false, so the button's own touch handling continues.
        buttonClose.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (MotionEvent.ACTION_UP == event.getAction())
                {
                    removePushLayout();
                    stopSelf();
                    return true;
                }

                stopSelf();
                return false;
            }
        });

        int buttonRunID = Utils.getResourceId(getApplicationContext(), "id", "nm_push_run");
        Button buttonRun = (Button) pushLayout.findViewById(buttonRunID);
        // On release the popup is removed, and startActivity(0) logs the execute event and
        // launches the app or the url.
        buttonRun.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (MotionEvent.ACTION_UP == event.getAction())
                {
                    removePushLayout();
                    stopSelf();
                    startActivity(0);
                    return true;
                }

                stopSelf();
                return false;
            }
        });

        int pushTitleID = Utils.getResourceId(getApplicationContext(), "id", "nm_push_title");
        final TextView textTitle = (TextView)pushLayout.findViewById(pushTitleID);
        // Title and message are rendered as HTML; empty ones are set to GONE so they take no space
        // in the layout.
        if (TextUtils.isEmpty(title) == true)
        {
            textTitle.setVisibility(View.GONE);
        }
        else
        {
            textTitle.setText(Html.fromHtml(title));
        }

        int pushMessageID = Utils.getResourceId(getApplicationContext(), "id", "nm_push_message");
        final TextView textMessage = (TextView)pushLayout.findViewById(pushMessageID);
        if (TextUtils.isEmpty(message) == true)
        {
            textMessage.setVisibility(View.GONE);
        }
        else
        {
            textMessage.setText(Html.fromHtml(message));
        }
        
        int pushImageID = Utils.getResourceId(getApplicationContext(), "id", "nm_push_image");
        final ImageView imageView = (ImageView)pushLayout.findViewById(pushImageID);

        // When an image path is set, the image replaces the text: title and message are hidden
        // before the image even loads. If the loader reports a non-zero result, the image is
        // hidden too.
        if (TextUtils.isEmpty(imageUrl) == true)
        {
            imageView.setVisibility(View.GONE);
        }
        else
        {
            textTitle.setVisibility(View.GONE);
            textMessage.setVisibility(View.GONE);

            PushNetwork.getBitmap(getApplicationContext(), imageUrl, new PushNetwork.GetBitmapListener() {
                @Override
                public void onGet(int result, Bitmap bitmap) {

                    // 0 means the image was loaded
                    if(result == 0)
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                    else
                    {
                        imageView.setVisibility(View.GONE);
                    }
                }
            });
        }

        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // From API 26 an overlay must use TYPE_APPLICATION_OVERLAY, and older releases use
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and TRANSLUCENT
        // allows a see-through background.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, 
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
                PixelFormat.TRANSLUCENT);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Once added, the view stays on screen after the service stops; it is removed only through
        // removePushLayout.
        wm.addView(pushLayout, params);

        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Started-only service; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Decodes as UTF-8. On any exception, including the one thrown for a null value, the input is
     * returned unchanged, so a null value stays null.
     */
    private String decodeString(String value)
    {
        String decodeValue = new String();

        try
        {
            decodeValue = URLDecoder.decode(value, "UTF-8");
        }
        catch (Exception e)
        {
            decodeValue = value;
        }
        return decodeValue;
    }
}
