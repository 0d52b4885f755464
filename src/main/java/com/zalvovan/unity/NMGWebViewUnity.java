/*
 * Builds a Contents object from a content name and optional JSON data, then shows a web view for
 * it on the UI thread. The view gets a configuration parsed from JSON and a listener that sends
 * every event to Unity tagged with handlerNum. setConfig maps the same names to Contents classes
 * to store a configuration per family, and close shuts the view. The toJson helper, shared by
 * these paths, returns null for empty or malformed text.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.CommonWebView;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.uiview.contents.SelfCertification;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGWebViewUnity {

    public static final String VERSION = "4.8.0.1.1";

    private static final String TAG = NMGWebViewUnity.class.getSimpleName();

    /**
     * contentsDataJson may carry "type" to choose a subtype and "param" to supply an argument. For
     * example, Notice with {"type":"intro"} gives Notice.Intro. An unknown name or type leaves
     * contents null, and the method logs and returns.
     */
    public static void nmg_webView_show(final String contentsName, String contentsDataJson, final String configJson, final int handlerNum) {
        Log.i(TAG, "nmg_webView_show (contentsName:" + contentsName + ", contentsDataJson:" + contentsDataJson + ", config:" + configJson + ")");

        // A switch on a null String throws NullPointerException, so null and empty names are
        // rejected before the switch.
        if (TextUtils.isEmpty(contentsName)) {
            Log.e(TAG, "contentsName is null");
            return;
        }

        JSONObject contentsDataOfJson = toJson(contentsDataJson);
        String typeParam = null;
        String param = null;

        // optString returns "" for a missing key, so typeParam and param stay null only when the
        // data JSON is absent or malformed; an empty type matches no case below.
        if (contentsDataOfJson != null) {
            typeParam = contentsDataOfJson.optString("type");
            param = contentsDataOfJson.optString("param");
        }

        Contents contents = null;

        switch (contentsName) {
            case "CommonWebView":
                // param is passed through as it is and can be null or "".
                contents = new CommonWebView(param);
                break;
            case "GameGuide":
                contents = new GameGuide(param);
                break;
            case "Notice":
                if (typeParam == null) {
                    break;
                }

                switch (typeParam) {
                    case "ingame":
                        contents = new Notice.InGame();
                        break;
                    case "intro":
                        contents = new Notice.Intro();
                        break;
                    default:
                        break;
                }

                break;
            case "CustomerSupport":
                if (typeParam == null) {
                    break;
                }

                switch (typeParam) {
                    case "home":
                        contents = new CustomerSupport.Home();
                        break;
                    case "faq":
                        contents = new CustomerSupport.Faq();
                        break;
                    case "inquiry":
                        contents = new CustomerSupport.Inquiry();
                        break;
                    case "guide":
                        contents = new CustomerSupport.Guide();
                        break;
                    case "inquiryHistory":
                        contents = new CustomerSupport.InquiryHistory();
                        break;
                    default:
                        break;
                }

                break;
            case "Coupon":
                contents = new Coupon();
                break;
            case "Promotion":
                if (typeParam == null) {
                    break;
                }

                switch (typeParam) {
                    case "main":
                        contents = new Promotion.Main();
                        break;
                    case "event":
                        contents = new Promotion.Event();
                        break;
                    case "etc":
                        contents = new Promotion.Etc();
                        break;
                    case "monitoring":
                        contents = new Promotion.Monitoring();
                        break;
                    case "location":
                        // A non-numeric or empty param makes parseInt throw; the exception is
                        // caught and contents stays null. For example,
                        // {"type":"location","param":"3"} gives new Promotion(3).
                        if (param == null) {
                            Log.e(TAG, "location is null");
                        } else {
                            try {
                                int location = Integer.parseInt(param);
                                contents = new Promotion(location);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "location not valid : " + param);
                                e.printStackTrace();
                            }
                        }

                        break;
                    default:
                        break;
                }

                break;
            case "SelfCertification":
                contents = new SelfCertification();
                break;
            case "Forum":
                if (typeParam == null) {
                    break;
                }

                switch (typeParam) {
                    case "official":
                        contents = new Forum.Official();
                        break;
                    case "guild":
                        contents = new Forum.Guild(param);
                        break;
                    case "intro":
                        contents = new Forum.Intro();
                        break;
                    default:
                        break;
                }

                break;
            case "ChannelConnect":
                if (typeParam == null) {
                    break;
                }

                // There is no default case here, so an unmatched type leaves contents null.
                switch (typeParam) {
                    case "default":
                        contents = new ChannelConnect.Default();
                        break;
                    case "guest":
                        contents = new ChannelConnect.Guest();
                        break;
                    case "link":
                        contents = new ChannelConnect.Link();
                        break;
                }

                break;
        }

        if (contents == null) {
            Log.e(TAG, "contents is null");
            return;
        }

        // The inner Runnable can only capture a final or effectively final local, so the value is
        // copied into one.
        final Contents fContents = contents;

        NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The config is parsed inside the Runnable, on the UI thread; empty or malformed
                // text gives null before it is passed to update.
                JSONObject configOfJson = toJson(configJson);

                // Contents, config and listener are attached in sequence, and show is called last,
                // once all three are set.
                WebView.contents(fContents).config(new WebViewConfig().update(configOfJson)).listener(new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState webViewState, WebViewResult webViewResult) {
                        NMGMessage message = new NMGMessage(handlerNum);
                        message.put("webViewState", webViewState.getValue());
                        message.put("resultCode", webViewResult.getResultCode());
                        message.put("message", webViewResult.getMessage());
                        // The data is sent as text, and null becomes "", so the data key is
                        // present in every event.
                        message.put("data", webViewResult.getData() == null ? "" : webViewResult.getData().toString());
                        NMGUnityPlayer.sendMessage(message);
                    }
                }).show();
            }
        });
    }

    public static void nmg_webView_setConfig(String contentsName, String configJson) {
        // Unlike show, this method runs on the calling thread and does not check contentsName
        // before the switch.
        Log.i(TAG, "nmg_webView_setConfig (contentsName:" + contentsName + ", config:" + configJson + ")");

        Class<? extends Contents> cls = null;

        // Names map to the family class rather than a subtype, so no type field is needed here; an
        // unknown name leaves cls null.
        switch (contentsName) {
            case "CommonWebView":
                cls = CommonWebView.class;
                break;
            case "GameGuide":
                cls = GameGuide.class;
                break;
            case "Notice":
                cls = Notice.class;
                break;
            case "CustomerSupport":
                cls = CustomerSupport.class;
                break;
            case "Coupon":
                cls = Coupon.class;
                break;
            case "Promotion":
                cls = Promotion.class;
                break;
            case "SelfCertification":
                cls = SelfCertification.class;
                break;
            case "Forum":
                cls = Forum.class;
                break;
            case "ChannelConnect":
                cls = ChannelConnect.class;
                break;
            default:
                break;
        }

        if (cls == null) {
            Log.e(TAG, "cls is null");
            return;
        }

        JSONObject configOfJson = toJson(configJson);
        WebView.setConfig(cls, new WebViewConfig().update(configOfJson));
    }

    public static void nmg_webView_close() {
        Log.i(TAG, "nmg_webView_close");
        WebView.close();
    }

    /**
     * Returns null for null, empty or malformed input, so callers pass null on when there is no
     * usable JSON.
     */
    private static JSONObject toJson(String jsonData) {
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                return new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
