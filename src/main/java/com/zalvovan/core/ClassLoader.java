/*
 * Builds the SDK's plugin objects and wires them into the managers that drive them. Core
 * singletons are registered directly, then res/xml/nmplugin.xml is walked, and each recognized
 * start tag names a class whose static getInstance method is called through reflection. Depending
 * on the tag, the object is checked against a plugin interface and added to TransferManager,
 * TCPSessionManager, UIViewManager, LogImpl, DeepLinkDispatcher or ChannelManager, and for several
 * kinds also to ActivityManager's lifecycle callbacks and SessionImpl's session callbacks.
 * Registration follows document order, so later entries receive ActivityManager events first.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Log;
import com.zalvovan.log.RequiredLog;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.push.impl.PushImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

public class ClassLoader
{
    private static final String TAG = ClassLoader.class.getName();

    private static final String TAG_NAME_CHANNEL     = "Channel";
    private static final String TAG_NAME_UIVIEW      = "UIView";
    private static final String TAG_NAME_DEEPLINK    = "DeepLink";
    private static final String TAG_NAME_LOGEVENT    = "LogEvent";
    private static final String TAG_NAME_TRANSFER    = "Transfer";
    private static final String TAG_NAME_REQUEST     = "Request";
    private static final String TAG_NAME_TCP_SESSION = "TCPSession";
    private static final String HOST_APP_EVENT_MANAGER    = "app.event.manager";
    private static final String ATTRIBUTE_NAME_CLASSNAME = "className";
    private static final String ATTRIBUTE_NAME_LOCATION  = "location";
    private static final String ATTRIBUTE_NAME_HOST      = "host";

    private static final int    PROMOTION_VIEW_RANGE_LOWER = 1;
    private static final int    PROMOTION_VIEW_RANGE_UPPER = 1000;

    /**
     * Set only after a parse reaches END_DOCUMENT without an exception; a failed parse leaves it
     * false, so the next call parses again.
     */
    private boolean isLoadPluginClass = false;

    private ClassLoader() {}

    /**
     * Only the plugin step is guarded by isLoadPluginClass; the core registrations run again on
     * every call.
     */
    public void loadPlugin(Context context) {
        loadCoreClass();
        loadPluginClass(context);
    }

    public void loadOnlyPluginClass(Context context) {
        loadPluginClass(context);
    }

    /**
     * PushImpl, RequiredLog and TCPSessionManager are added as requests, meaning lifecycle and
     * session callbacks; AppEventManager becomes the deep-link handler for host app.event.manager.
     */
    private void loadCoreClass() {
        addRequest(PushImpl.getInstance());
        addRequest(RequiredLog.getInstance());
        addDeepLink(HOST_APP_EVENT_MANAGER, AppEventManager.getInstance());
        addRequest(TCPSessionManager.getInstance());
    }

    /**
     * Synchronized together with the flag check so concurrent callers cannot both parse the file.
     */
    private synchronized void loadPluginClass(Context context) {
        if (isLoadPluginClass) {
            return;
        }

        // getIdentifier returns 0 when no xml resource with this name exists in the app package.
        int pluginResID = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());

        // res/xml/nmplugin.xml 파일이 없음
        if (0 == pluginResID) {
            // The flag stays false here, so a later call looks up the resource again.
            Log.e(TAG, "res/xml/nmplugin.xml file is not found.");
            return;
        }

        XmlResourceParser rParser = context.getResources().getXml(pluginResID);
        loadXml(rParser);
    }

    private void loadXml(XmlPullParser aParser) {
        int eventType = -1;
        try {
            eventType = aParser.getEventType();
            // Every START_TAG is handled regardless of nesting depth; tag names not listed fall
            // through the switch and are ignored.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Tag names must match exactly, unlike attribute names, which are compared
                    // ignoring case.
                    switch (aParser.getName()) {
                        case TAG_NAME_CHANNEL:
                            addChannel(aParser);
                            break;
                        case TAG_NAME_DEEPLINK:
                            addDeepLink(aParser);
                            break;
                        case TAG_NAME_REQUEST:
                            addRequest(aParser);
                            break;
                        case TAG_NAME_UIVIEW:
                            addUIView(aParser);
                            break;
                        case TAG_NAME_LOGEVENT:
                            addLogEvent(aParser);
                            break;
                        case TAG_NAME_TCP_SESSION:
                            addTCPSession(aParser);
                            break;
                        case TAG_NAME_TRANSFER:
                            addTransfer(aParser);
                            break;
                    }
                }

                eventType = aParser.next();
            }

            isLoadPluginClass = true;
        } catch (Exception e) {
            // Any exception, including a NumberFormatException from a UIView location or a
            // ClassCastException from a TCPSession entry, stops the walk; objects registered
            // before it stay registered.
            Log.w(TAG, "nmplugin.xml file parsing fail.");
            e.printStackTrace();
        }
    }

    /**
     * Transfers go only to TransferManager, with no lifecycle or session registration.
     */
    private void addTransfer (XmlPullParser aParser) {
        int cntAttr = aParser.getAttributeCount();
        String className = null;
        // If className appears more than once, the last value wins.
        for(int i = 0; i < cntAttr; i++) {
            if(aParser.getAttributeName(i).equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = aParser.getAttributeValue(i);
            }
        }

        // A missing className yields null here and the entry is skipped with an error log.
        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
            return;
        }

        if ((obj instanceof ITransfer) ==  false) {
            Log.e(TAG, "Create Request Object failure: object is not ITransfer");
            return;
        }

        ITransfer transfer = (ITransfer)obj;
        addTransfer(transfer);
    }

    private void addTransfer (ITransfer transfer) {
        TransferManager.getInstance().addTransfer(transfer);
    }

    private void addTCPSession (XmlPullParser aParser) {
        int cntAttr = aParser.getAttributeCount();
        String className = null;
        for(int i = 0; i < cntAttr; i++) {
            if(aParser.getAttributeName(i).equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = aParser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
            return;
        }

        if ((obj instanceof ITCPSession) ==  false) {
            Log.e(TAG, "Create Request Object failure: object is not ITCPSession");
            return;
        }

        ITCPSession tcpSession = (ITCPSession)obj;
        addTCPSession(tcpSession);
        // These casts require the TCP session class to also implement ApplicationCallback and
        // SessionCallback; otherwise a ClassCastException ends the parse in loadXml, after the
        // object was already added to TCPSessionManager.
        ActivityManager.getInstance().addApplicationCallback((ApplicationCallback)obj);
        SessionImpl.getInstance().addSessionCallback((SessionCallback)obj);
    }

    private void addTCPSession (ITCPSession tcpSession) {
        TCPSessionManager.getInstance().addTCPSession(tcpSession);
    }

    private void addRequest (XmlPullParser aParser) {
        int cntAttr = aParser.getAttributeCount();
        String className = null;
        for(int i = 0; i < cntAttr; i++) {
            if(aParser.getAttributeName(i).equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = aParser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
            return;
        }

        if ((obj instanceof IRequest) ==  false) {
            Log.e(TAG, "Create Request Object failure: object is not IRequest");
            return;
        }

        IRequest request = (IRequest)obj;
        addRequest(request);
    }

    /**
     * IRequest is accepted as both an ApplicationCallback and a SessionCallback, so a request
     * receives only lifecycle and session events and is held by no dedicated manager.
     */
    private void addRequest (IRequest request) {
        ActivityManager.getInstance().addApplicationCallback(request);
        SessionImpl.getInstance().addSessionCallback(request);
    }

    private void removeRequest(IRequest request) {
        ActivityManager.getInstance().removeApplicationCallback(request);
        SessionImpl.getInstance().removeSessionCallback(request);
    }

    private void addUIView(XmlPullParser aParser) {
        int    ui_location_x = -1;
        int    ui_location_y = -1;
        String className = null;
        String ui_location = null;

        int cntAttr = aParser.getAttributeCount();

        for(int i=0; i<cntAttr; i++) {
            String attributeName = aParser.getAttributeName(i);
            if(attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = aParser.getAttributeValue(i);
            } else if(attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_LOCATION)) {
                ui_location = aParser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);

        if (obj == null) {
            Log.e(TAG, "Create UIView Object failure: object is null");
            return;
        }

        if ((obj instanceof IUIView) ==  false) {
            Log.e(TAG, "Create UIView Object failure: object is not IUIView");
            return;
        }

        // The object is already created before the location is checked; an entry without location
        // is skipped.
        if (ui_location == null) {
            Log.e(TAG, "Location is null");
            return;
        }
        else {
            // Only the text before the first dot and after the last dot is used: 5 gives (5,5),
            // 3.7 gives (3,7), 3.5.7 gives (3,7), and 3. gives (3,3); an empty or non-numeric
            // part, such as .5, throws NumberFormatException.
            int sub_sep_pos2 = ui_location.indexOf(".");
            if (-1 == sub_sep_pos2) {
                ui_location_x = Integer.parseInt(ui_location);
                ui_location_y = ui_location_x;
            } else {
                int sub_sep_pos1 = ui_location.lastIndexOf(".");
                ui_location_x = Integer.parseInt(ui_location.substring(0, sub_sep_pos2));
                if ((sub_sep_pos1+1) < ui_location.length()) {
                    ui_location_y = Integer.parseInt(ui_location.substring(sub_sep_pos1+1));
                } else {
                    ui_location_y = ui_location_x;
                }
            }
        }

        IUIView uiView = (IUIView)obj;
        addUIView(ui_location_x, ui_location_y, uiView);
    }

    /**
     * The view gets its coordinates before registration, and the same pair is passed to
     * UIViewManager.
     */
    private void addUIView(int location_x, int location_y, IUIView uiView) {
        uiView.setLocation(location_x, location_y);

        ActivityManager.getInstance().addApplicationCallback(uiView);
        SessionImpl.getInstance().addSessionCallback(uiView);

        UIViewManager.getInstance().addUIView(location_x, location_y, uiView);
    }

    private void addLogEvent(XmlPullParser aParser) {
        String className = null;

        int cntAttr = aParser.getAttributeCount();
        for(int i=0; i<cntAttr; i++) {
            String attributeName = aParser.getAttributeName(i);
            if(attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = aParser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create LogEvent Object failure: object is null");
            return;
        }

        if ((obj instanceof ILogEvent) ==  false) {
            Log.e(TAG, "Create LogEvent Object failure: object is not ILogEvent");
            return;
        }

        ILogEvent aLogEvent = (ILogEvent)obj;
        addLogEvent(aLogEvent);
    }

    /**
     * Log-event plugins are not registered for lifecycle or session callbacks.
     */
    private void addLogEvent(ILogEvent logEvent) {
        LogImpl.getInstance().addLogEvent(logEvent);
    }

    private void addDeepLink(XmlPullParser aParser) {
        String host = null;
        String className = null;

        int cntAttr = aParser.getAttributeCount();
        for(int i=0; i<cntAttr; i++) {
            String attributeName = aParser.getAttributeName(i);
            if(attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = aParser.getAttributeValue(i);
            }
            else if(attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_HOST)) {
                host = aParser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);
        if (obj == null) {
            Log.e(TAG, "Create DeepLink Object failure: object is null");
            return;
        }

        if ((obj instanceof IDeepLink) ==  false) {
            Log.e(TAG, "Create DeepLink Object failure: object is not IDeepLink");
            return;
        }

        // Host is required because each handler is added to DeepLinkDispatcher together with a
        // host, as the core app.event.manager entry is.
        if (host == null) {
            Log.e(TAG, "Host is null");
            return;
        }

        IDeepLink deepLinkObject = (IDeepLink)obj;
        addDeepLink(host, deepLinkObject);
    }

    private void addDeepLink(String host, IDeepLink deepLinkObject) {
        DeepLinkDispatcher.getInstance().addDeepLink(host, deepLinkObject);
    }

    private void addChannel(XmlPullParser aParser) {
        int cntAttr = aParser.getAttributeCount();
        String className = null;
        for(int i = 0; i < cntAttr; i++) {
            if(aParser.getAttributeName(i).equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = aParser.getAttributeValue(i);
            }
        }

        Object obj = getInstance(className);

        if (obj == null) {
            Log.e(TAG, "Create Channel Object failure: object is null");
            return;
        }

        if ((obj instanceof IChannel) ==  false) {
            Log.e(TAG, "Create Channel Object failure: object is not IChannel");
            return;
        }

        IChannel channel = (IChannel)obj;
        addChannel(channel);
    }

    /**
     * Channels receive lifecycle callbacks but, unlike requests, are not added as session
     * callbacks.
     */
    private void addChannel(IChannel iChannel) {
        ActivityManager.getInstance().addApplicationCallback(iChannel);
        ChannelManager.getInstance().addChannel(iChannel);
    }

    /**
     * Calls a static no-argument getInstance declared on the named class itself, since
     * getDeclaredMethod ignores inherited methods. A missing class or method, a private method, or
     * an exception thrown inside it is printed and yields null.
     */
    private Object getInstance(String className) {
        if (className == null) {
            Log.w(TAG, "className is null");
            return null;
        }

        Object obj = null;
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod("getInstance");
            obj = method.invoke(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this nested class.
     */
    private static class ClassLoaderHolder {
        static final ClassLoader instance = new ClassLoader();
    }

    public static ClassLoader getInstance() {
        return ClassLoaderHolder.instance;
    }
}
