/*
 * Holds the SDK configuration as one process-wide instance with two layers. The base layer is
 * filled once from the res/xml/nmconfiguration resource by initWithXml. The override layer is
 * filled at runtime by the setters or by a stored "key=value&key=value" string that
 * checkDynamicConfiguration applies. Every getter returns the override when it is non-null and the
 * base value otherwise, so an override wins whether it is set before or after the XML load.
 * checkConfiguration validates the effective values and the manifest permissions, and the language
 * methods persist a language and apply it as the default Locale and the activity's resources.
 */
package com.zalvovan.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Configuration.SDKType;
import com.zalvovan.base.GameDetails;
import com.zalvovan.logger.Logger;
import com.zalvovan.storage.ConfigurationDataManager;
import com.zalvovan.util.Utils;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class ConfigurationImpl {
    public static final String TAG = ConfigurationImpl.class.getCanonicalName();

    /**
     * Becomes true only after loadXml reaches the end of the document without an exception, so
     * later initWithXml calls return early; a missing resource or a parse failure leaves it false
     * and the next call tries again.
     */
    private boolean isLoadXML = false;

    private String gameCode;                            /** 게임코드 */
    private String zone;                                /** Zone */
    @Deprecated
    private String gmc2Url;                             /** @deprecated GMC2 접속 주소 */
    private boolean useLog = false;                     /** 로그출력 유무 */
    private boolean usePush = true;                     /** GCM 푸시 수신 여부 */
    /**
     * Default market; checkConfiguration also writes this value back here when the base field is
     * empty.
     */
    private String market = "googleplay";               /** 마켓 : 마켓 코드 ex) googleplay, onestore, facebook, kakaomarket */
    /**
     * Seconds; loadXml replaces it only with a positive all-digit value, so the default 15 stays
     * when the XML holds "0" or "10s".
     */
    private int httpTimeOutSec = 15;                    /** 타임아웃 시간 */
    private String localizedLevel = "1";                /** 다국어 지원 레벨 */
    private SDKType sdkType = SDKType.Default;          /** SDK Type 선언 */
    private boolean useAdvertisingId = true;            /** AdvertisingID 사용 여부 */

    /**
     * Override layer: each field stays null until a setter or the dynamic configuration assigns
     * it, and a non-null field shadows the matching base field in every getter.
     */
    private TopPriorityConfiguration topPriorityConfiguration = new TopPriorityConfiguration();

    // 동적 설정 정보를 담고있을 클래스 (값이 있으면 XML 값보다 우선)
    private class TopPriorityConfiguration {
        /**
         * Boxed types are used for the flags and the timeout so that null can mean "not
         * overridden", which a primitive default could not express.
         */
        private String gameCode;
        private String zone;
        private String market;
        private Boolean useLog;
        private Integer httpTimeOutSec;
        private Boolean usePush;
        private String localizedLevel;
        @Deprecated
        private String gmc2Url;
        private SDKType sdkType;
        private Boolean useAdvertisingId;
    }


    /**
     * Private so the only instance is the one created by the holder in getInstance.
     */
    private ConfigurationImpl() {

    }

    /////////////////////////////// Getter /////////////////////////////////

    public String getGameCode() {
        // Same pattern in every getter: for example, setGameCode("a") after the XML loaded "b"
        // makes this return "a" until the override is set back to null.
        if (null != this.topPriorityConfiguration.gameCode) {
            return this.topPriorityConfiguration.gameCode;
        }
        return this.gameCode;
    }
    public String getZone() {
        if (null != this.topPriorityConfiguration.zone) {
            return this.topPriorityConfiguration.zone;
        }
        return this.zone;
    }
    @Deprecated
    public String getGmc2Url() {
        if (null != this.topPriorityConfiguration.gmc2Url) {
            return this.topPriorityConfiguration.gmc2Url;
        }
        return this.gmc2Url;
    }
    public boolean getUseLog() {
        // The null check above is what keeps auto-unboxing of the Boolean override from throwing.
        if (null != this.topPriorityConfiguration.useLog) {
            return this.topPriorityConfiguration.useLog;
        }
        return this.useLog;
    }
    public boolean getUsePush() {
        if (null != this.topPriorityConfiguration.usePush) {
            return this.topPriorityConfiguration.usePush;
        }
        return this.usePush;
    }
    public String getMarket() {
        if (null != this.topPriorityConfiguration.market) {
            return this.topPriorityConfiguration.market;
        }
        return this.market;
    }
    public int getHttpTimeOutSec() {
        if (null != this.topPriorityConfiguration.httpTimeOutSec) {
            return this.topPriorityConfiguration.httpTimeOutSec;
        }
        return this.httpTimeOutSec;
    }
    public String getLocalizedLevel() {
        if (null != this.topPriorityConfiguration.localizedLevel) {
            return this.topPriorityConfiguration.localizedLevel;
        }
        return this.localizedLevel;
    }
    public SDKType getSDKType() {
        if (null != this.topPriorityConfiguration.sdkType) {
            return this.topPriorityConfiguration.sdkType;
        }
        return this.sdkType;
    }
    public boolean getUseAdvertisingId() {
        if (null != this.topPriorityConfiguration.useAdvertisingId) {
            return this.topPriorityConfiguration.useAdvertisingId;
        }
        return this.useAdvertisingId;
    }

    /////////////////////////////// Setter /////////////////////////////////
    public void setGameCode(String gameCode) {
        // Setters write only the override layer; passing null to a String setter makes the getter
        // fall back to the XML value again.
        this.topPriorityConfiguration.gameCode = gameCode;
    }
    public void setZone(String zone) {
        this.topPriorityConfiguration.zone = zone;
    }
    @Deprecated
    public void setGmc2Url(String gmc2Url) {
        this.topPriorityConfiguration.gmc2Url = gmc2Url;
    }
    public void setUseLog(boolean useLog) {
        // The public path is not forced, so in the real zone the call is ignored with a warning.
        this.setUseLog(useLog, false);
    }
    private void setUseLog(boolean useLog, boolean forceUseLog) {
        // Uses the effective zone, so a zone override set earlier decides whether logging may be
        // toggled.
        String zone = this.getZone();
        // The zone match ignores case; forceUseLog is true only when called from the dynamic
        // configuration and from disableUseLogIfRealZone, which lets them change logging even in
        // the real zone.
        if (!forceUseLog && !TextUtils.isEmpty(zone) && zone.equalsIgnoreCase("real")) {
            com.zalvovan.Log.w(TAG, "setUseLog not available in real zone");
            return;
        }
        this.topPriorityConfiguration.useLog = useLog;
        // Keeps the logger's debug flag in step with the stored override.
        Logger.getConfig().setDebug(useLog);
    }
    public void setUsePush(boolean usePush) {
        this.topPriorityConfiguration.usePush = usePush;
    }
    public void setMarket(String market) {
        this.topPriorityConfiguration.market = market;
    }
    public void setHttpTimeOutSec(int httpTimeOutSec) {
        this.topPriorityConfiguration.httpTimeOutSec = httpTimeOutSec;
    }
    public void setLocalizedLevel(String localizedLevel) {
        this.topPriorityConfiguration.localizedLevel = localizedLevel;
    }
    public void setSDKType(SDKType type) {
        this.topPriorityConfiguration.sdkType = type;
    }
    public void setUseAdvertisingId(boolean enabled) {
        this.topPriorityConfiguration.useAdvertisingId = enabled;
    }


    /////////////////////////////// 객체 생성 및 기타 함수 /////////////////////////////////

    private static class ConfigurationImplHolder {
        /**
         * The holder class is initialized on the first getInstance call, so the instance is
         * created lazily, and class initialization guarantees it is created once even with
         * concurrent callers.
         */
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    public static ConfigurationImpl getInstance() {
        return ConfigurationImplHolder.instance;
    }


    /////////////////////////////// 언어 셋팅 /////////////////////////////////

    /**
     * 현재 설정된 언어 얻기
     */
    public String getLanguage() {
        // Reads the saved language through the application context held by ActivityManager.
        return ConfigurationDataManager.getLanguage(ActivityManager.getInstance().getApplicationContext());
    }

    /**
     *
     * 언어설정
     * 설정된 값은 ConfigurationDataManager에 다시 저장된다
     */
    public void setLanguage(String lang) {
        // The locale is applied first, and listeners are notified only when
        // changeApplicationLocale reports a real change; the value is saved afterwards even when
        // the locale was unchanged or could not be parsed.
        com.zalvovan.Log.d(TAG, "Save language : " + lang);
        // try change locale
        if (changeApplicationLocale(lang)) {
            // notify.
            ActivityManager.getInstance().onConfigurationChanged();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            // Stores the same value both in GameDetails under "language" and in
            // ConfigurationDataManager, which getLanguage reads back.
            GameDetails.INSTANCE.set(context, "language", lang);
            ConfigurationDataManager.setLanguage(context,  lang);
        }
    }

    public void setDefaultLanguage() {
        // Records the current default locale string, in the form "ko_KR", as the fallback that
        // changeApplicationLocale uses for an empty argument.
        ConfigurationDataManager.setDefaultLanguage(ActivityManager.getInstance().getApplicationContext(),  Locale.getDefault().toString());
    }

    public String getDefaultLanguage() {
        return ConfigurationDataManager.getDefaultLanguage(ActivityManager.getInstance().getApplicationContext());
    }

    /**
     * 설정된 값으로 Locale 변경.
     */
    public boolean changeApplicationLocale() {
        // Reapplies the saved language, such as the one stored by setLanguage.
        return changeApplicationLocale(getLanguage());
    }

    public boolean changeApplicationLocale(String lang) {
        // Stays false unless the default locale is actually replaced below.
        boolean result = false;
        Context context = ActivityManager.getInstance().getApplicationContext();
        // A null or empty argument falls back to the stored default language, and an empty default
        // ends the call with false.
        if (TextUtils.isEmpty(lang)) {
            lang = ConfigurationDataManager.getDefaultLanguage(context);
        }

        if (TextUtils.isEmpty(lang)) {
            com.zalvovan.Log.e(TAG, "language is null or empty");
            return result;
        }

        // Normalizes "en-US" to "en_US" so that a single split handles both separators.
        lang = lang.replace("-", "_");

        com.zalvovan.Log.v(TAG, "language  : " + lang);
        Locale loc = null;
        String[] split = lang.split("_");

        // One part gives a language-only Locale ("ko"); two parts give a language plus an
        // upper-cased country ("en_us" becomes en, US); three or more parts, such as "zh_Hans_CN",
        // leave loc null.
        if (1 == split.length) {
            loc = new Locale(split[0]);
        }
        else if (2 == split.length) {
            loc = new Locale(split[0], split[1].toUpperCase(Locale.getDefault()));
        }
        else {
            com.zalvovan.Log.v(TAG, "split.length : " + split.length);
            com.zalvovan.Log.e(TAG, "error occured");
        }

        if (loc == null) {
            com.zalvovan.Log.d(TAG, "locale is null. set default.");
            // Input that could not be parsed falls back to the current default locale.
            loc = Locale.getDefault();
        }

        com.zalvovan.Log.v(TAG, "get Language : " + loc.getLanguage());
        com.zalvovan.Log.v(TAG, "get Country : " + loc.getCountry());
        // Compares the normalized input with the current default string, ignoring case; "en_us"
        // equals "en_US", so nothing changes and false is returned.
        if (Locale.getDefault().toString().equalsIgnoreCase(lang)) {
            com.zalvovan.Log.v(TAG, "Equal locale return.");
            return result;
        }

        // Changes the JVM-wide default, so later Locale.getDefault calls, including this
        // comparison on the next call, see the new language.
        Locale.setDefault(loc);    // change default locale

        ActivityManager activityManager = ActivityManager.getInstance();
        Activity activity = activityManager.getActivity();

        // The configuration from the application resources gets the new locale and is pushed into
        // the current activity's base resources with its display metrics, so resources resolved
        // through the activity use the new language.
        android.content.res.Configuration config = activityManager.getApplicationContext().getResources().getConfiguration();    // get configuration
        config.locale = loc;
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        com.zalvovan.Log.v(TAG, "Locale.getDefault().toString() : " + Locale.getDefault());
        result = true;
        return result;
    }



    /////////////////////////////// Check Configuration /////////////////////////////////

    private void checkPushIcon() {
        // Only logs a result; nothing is returned or changed.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            com.zalvovan.Log.e(TAG, "context is null");
            return;
        }

        PackageManager pkgManager = context.getPackageManager();
        String pkgName = context.getPackageName();
        try {
            ApplicationInfo info = pkgManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            // push_icon is looked up only when the app targets API 21 or higher; a drawable id of
            // 0 means the resource was not found.
            if (info.targetSdkVersion >= 21) {
                int drawableId = Utils.getDrawableId(context, "push_icon");
                if (0 == drawableId) {
                    com.zalvovan.Log.w(TAG, "\"push_icon\" is not contations at res. please check your resources");
                }
                else {
                    com.zalvovan.Log.v(TAG, "\"push_icon\" founded");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    private boolean checkPermission() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            com.zalvovan.Log.e(TAG, "context is null");
            return false;
        }

        // The push receive permission and the push icon below only produce warnings and never make
        // the result false.
        boolean result = true;
        // WAKE_LOCK 권한을 전체적 체크하는 로직은 없음
        if (!Utils.checkPermission(context, "com.google.android.c2dm.permission.RECEIVE")) {
            com.zalvovan.Log.w(TAG, "com.google.android.c2dm.permission.RECEIVE\" permission denied");
        }

        checkPushIcon();

        // Builds a manifest snippet with one line per missing required permission; each of network
        // state, internet or vibrate that is missing makes the result false.
        StringBuffer sb = new StringBuffer();
        sb.append("Check AndroidManifest.xml\n<manifest>\n   <application>\n");
        if (!Utils.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            sb.append("       <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />\n");
            result = false;
        }

        if (!Utils.checkPermission(context, Manifest.permission.INTERNET)) {
            sb.append("       <uses-permission android:name=\"android.permission.INTERNET\" />\n");
            result = false;
        }

        if (!Utils.checkPermission(context, Manifest.permission.VIBRATE)) {
            sb.append("       <uses-permission android:name=\"android.permission.VIBRATE\" />\n");
            result = false;
        }

        // The snippet is closed and logged only when at least one required permission is missing.
        if (!result) {
            sb.append("   </application>\n</manifest>");
            com.zalvovan.Log.e(TAG, sb.toString());
        }

        return result;
    }


    public boolean checkConfiguration() {
        // Checks run in order and stop at the first failure: game code, then zone, then market,
        // then permissions, all using effective values except the market.
        if (TextUtils.isEmpty(getGameCode())) {
            StringBuffer sb = new StringBuffer();
            sb.append("gameCode is not setting.\n");
            sb.append("<!-- set your issued gameCode -->\n");
            sb.append("<gameCode>banana</gameCode>");
            com.zalvovan.Log.e(TAG, sb.toString());
            return false;
        }

        String localZone = getZone();
        if (TextUtils.isEmpty(localZone)) {
            StringBuffer sb = new StringBuffer();
            sb.append("zone is not setting.\n");
            sb.append("<!-- dev, real -->\n");
            sb.append("<zone>real</zone>");
            com.zalvovan.Log.e(TAG, sb.toString());
            return false;
        } else {
            com.zalvovan.Log.v(TAG, "check zone");
            // Accepts only dev, beta, alpha or real, ignoring case; "prod" or "Live" fails here.
            if (!localZone.equalsIgnoreCase("dev") &&
                    !localZone.equalsIgnoreCase("beta") &&
                    !localZone.equalsIgnoreCase("alpha") &&
                    !localZone.equalsIgnoreCase("real")) {
                com.zalvovan.Log.e(TAG, "zone is wrong : " + localZone);
                return false;
            }
        }

        // Reads the base market field rather than getMarket, and an empty value is replaced with
        // googleplay after a warning instead of failing the check.
        if (TextUtils.isEmpty(this.market)) {
            StringBuffer sb = new StringBuffer();
            sb.append("nmconfiguration.xml is wrong.\n");
            sb.append("market is not setting.\n");
            sb.append("<!-- googleplay, onestore, facebook, kakaomarket, marblestore, ljsdk -->\n");
            sb.append("<market>googleplay</market>");
            com.zalvovan.Log.w(TAG, sb.toString());

            this.market = "googleplay";
        }

        // Once the values pass, the overall result is the permission check's result.
        return checkPermission();
    }


    /////////////////////////////// CustomProperties /////////////////////////////////

    private void initDynamicConfigurationValue(String str) {
        android.util.Log.v(TAG, "initDynamicConfigurationValue : " + str);

        // An empty or null stored string leaves every override untouched.
        if (TextUtils.isEmpty(str)) {
            return;
        }

        // "key=value&key=value" 형식
        String[] keyValues = str.split("&");
        for (String keyValue : keyValues) {
            // Each pair is split at "=": "useLog=true" gives key useLog and value true, while
            // "zone" with no "=" passes a null value, which setDynamicConfiguration rejects; in
            // "a=b=c" only "b" is kept as the value.
            String[] parts = keyValue.split("=");
            setDynamicConfiguration(parts[0], parts.length > 1 ? parts[1] : null);
        }
    }

    /**
     * Only the keys zone, useLog and useTraceLog are recognized, ignoring case; other keys and
     * empty values are logged and dropped.
     */
    private void setDynamicConfiguration(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            android.util.Log.w(TAG, "key is null or empty");
            return;
        }

        if (TextUtils.isEmpty(value)) {
            android.util.Log.w(TAG, "value is null or empty");
            return;
        }

        if (key.equalsIgnoreCase("zone")) {
            // Goes through the override layer, so a stored zone beats the XML zone in every
            // getter.
            setZone(value);
            android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);
        }
        else if (key.equalsIgnoreCase("useLog")) {
            // Forced, so a stored useLog applies even when the effective zone is real.
            setUseLog(Boolean.parseBoolean(value), true);
            android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);
        }
        else if (key.equalsIgnoreCase("useTraceLog")) {
            // Boolean.parseBoolean gives true only for "true" in any case; any other text turns
            // trace logging off.
            boolean useTraceLog = Boolean.parseBoolean(value);
            android.util.Log.d(TAG, "set " + key + " : " + value);
            com.zalvovan.Log.useTraceLog = useTraceLog;
        }
        else {
            // not valid key string
            android.util.Log.w(TAG, "Wrong key name key : " + key + ", value : " + value);
        }
    }

    public void checkDynamicConfiguration() {
        // Without an application context no stored string is read and nothing is applied.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            com.zalvovan.Log.w(TAG, "context is null");
            return;
        }

        String customConfiguration = ConfigurationDataManager.getCustomConfiguration(context);
        initDynamicConfigurationValue(customConfiguration);
    }


    // Initialize, xml Load.
    public synchronized void initWithXml() {
        // The method is synchronized and checks the flag first, so repeated or concurrent calls
        // load the XML at most once after a success.
        if (isLoadXML) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            android.util.Log.e(TAG, "context is null");
            return;
        }

        // Looks up the resource by name at runtime, so a missing nmconfiguration.xml gives id 0
        // and is logged instead of failing.
        int resId = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        if(0 == resId) {
            com.zalvovan.Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
        }
        else {
            loadXml(context.getResources().getXml(resId));
        }
    }

    private void loadXml(XmlPullParser xml) {
        String current = null;
        try {
            // On each START_TAG the element name is remembered, and the next TEXT event is
            // assigned to the matching base field; text under unrecognized tags is ignored.
            for(int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if(event == XmlPullParser.START_TAG) {
                    current = xml.getName();
                }
                else if(event == XmlPullParser.TEXT) {
                    if (true == current.equalsIgnoreCase("gameCode")) {
                        this.gameCode = xml.getText();
                    }
                    else if (true == current.equalsIgnoreCase("zone")) {
                        this.zone = xml.getText();
                    }
                    else if (true == current.equalsIgnoreCase("market")) {
                        this.market = xml.getText();
                    }
                    else if (true == current.equalsIgnoreCase("useLog")) {
                        // parseBoolean means only "true" in any case enables logging; "yes" or "1"
                        // gives false.
                        this.useLog = Boolean.parseBoolean(xml.getText());
                    }
                    else if (true == current.equalsIgnoreCase("httpTimeOutSec")) {
                        String temp = xml.getText();
                        // isDigitsOnly rejects signs, so "-5" is refused here, while "0" passes
                        // the digit test but fails the positive check; a digit string beyond int
                        // range makes parseInt throw into the catch below.
                        if (false == TextUtils.isEmpty(temp) && true == TextUtils.isDigitsOnly(temp)) {
                            int timeout = Integer.parseInt(temp);
                            if (timeout > 0) {
                                this.httpTimeOutSec = timeout;
                            }
                            else {
                                com.zalvovan.Log.e(TAG, "httpTimeOutSec <= 0");
                            }
                        }
                        else {
                            com.zalvovan.Log.e(TAG, "httpTimeOutSec is null or empty or not digits");
                        }
                    }
                    else if (true == current.equalsIgnoreCase("usePush")) {
                        this.usePush = Boolean.parseBoolean(xml.getText());
                    }
                    else if (true == current.equalsIgnoreCase("gmc2Url")) {
                        this.gmc2Url = xml.getText();
                    }
                    else if (true == current.equalsIgnoreCase("SDKType")) {
                        this.sdkType = SDKType.get(xml.getText());
                    }
                    else if (current.equalsIgnoreCase("useAdvertisingId")) {
                        String temp = xml.getText();
                        boolean useAdvertising = true;
                        // Unlike the other flags, any text except "false" in any case, including
                        // empty text, keeps the advertising id enabled.
                        if (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("false")) {
                            useAdvertising = false;
                        }
                        this.useAdvertisingId = useAdvertising;
                    }
                }
            }
            // Reached only after END_DOCUMENT, so a parse exception leaves the flag false.
            this.isLoadXML = true;
        }
        catch (Exception e) {
            // Fields assigned before the failure keep their values.
            com.zalvovan.Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
    }


    public void disableUseLogIfRealZone() {
        String zone = this.getZone();
        // Forces logging off when the effective zone is real; the forced path keeps the real-zone
        // guard in setUseLog from blocking it.
        if(!TextUtils.isEmpty(zone) && zone.equalsIgnoreCase("real")) {
            this.setUseLog(false, true);
        }
    }

    public void disableUsePushIfNChina() {
        // Compares the base sdkType field loaded from XML rather than getSDKType; a match sets the
        // push override to false, which outranks the XML usePush.
        if(this.sdkType == SDKType.NChina) {
            this.setUsePush(false);
        }
    }


    /////////////////////////////// Util /////////////////////////////////

    // 공통으로 출력
    public void print() {
        // Prints effective values through the getters, so overrides are shown.
        StringBuilder sb = new StringBuilder();
        sb.append("<<< Configuration Start >>>");
        sb.append("\n    GameCode : ").append(this.getGameCode());
        sb.append("\n    Zone : ").append(this.getZone());
        sb.append("\n    Market : ").append(this.getMarket());
        sb.append("\n    UseLog : ").append(this.getUseLog());
        sb.append("\n<<< Configuration End >>>\n");
        // The SDK version is logged as its own line before the configuration block.
        android.util.Log.i("ZalvovanS", "ZalvovanS SDK version " + Configuration.getSDKVersion());
        android.util.Log.i("ZalvovanS", sb.toString());
    }

    @Override
    public String toString() {
        // Shows only the base fields, not the overrides, so it can differ from what the getters
        // and print report.
        final StringBuilder buffer = new StringBuilder();
        buffer.append("ConfigurationImpl{");
        buffer.append("GameCode=").append(this.gameCode);
        buffer.append(", Zone=").append(this.zone);
        buffer.append(", Market=").append(this.market);
        buffer.append(", UseLog=").append(this.useLog);
        buffer.append(", HttpTimeOutSec=").append(this.httpTimeOutSec);
        buffer.append(", UsePush=").append(this.usePush);
        buffer.append(", GMC2Url=").append(this.gmc2Url);
        buffer.append(", sdkType=").append(this.sdkType.name());
        buffer.append(", useAdvertisingId=").append(this.useAdvertisingId);
        buffer.append("}");
        return buffer.toString();
    }
}
