package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;

import java.util.Locale;

public class Configuration {
    @SuppressWarnings("WeakerAccess")
    static final String TAG = "Configuration";

    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    public static void setZone(String zone) {
        ConfigurationImpl.getInstance().setZone(zone);
    }

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    public static void setGameCode(String gameCode) {
        ConfigurationImpl.getInstance().setGameCode(gameCode);
    }

    public static String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }

    public static void setMarket(String market) {
        ConfigurationImpl.getInstance().setMarket(market);
    }

    public static boolean getUseLog() {
        return ConfigurationImpl.getInstance().getUseLog();
    }

    public static void setUseLog(boolean useLog) {
        ConfigurationImpl.getInstance().setUseLog(useLog);
    }

    public static boolean getUsePush() {
        return ConfigurationImpl.getInstance().getUsePush();
    }

    public static void setUsePush(boolean usePush) {
        ConfigurationImpl.getInstance().setUsePush(usePush);
    }

    public static int getHttpTimeOutSec() {
        return ConfigurationImpl.getInstance().getHttpTimeOutSec();
    }

    public static void setHttpTimeOutSec(int httpTimeOutSec) {
        ConfigurationImpl.getInstance().setHttpTimeOutSec(httpTimeOutSec);
    }

    public static Language getLanguage() {
        String languageValue = ConfigurationImpl.getInstance().getLanguage();
        return Language.getLanguage(languageValue);
    }

    public static void setLanguage(Language language) {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();

        if (language == null) {
            configurationImpl.setLanguage(Language.NONE.getValue());
        } else {
            configurationImpl.setLanguage(language.getValue());
        }
    }

    public static String getCustomLanguage() {
        return ConfigurationImpl.getInstance().getLanguage();
    }

    public static void setCustomLanguage(String customLanguage) {
        ConfigurationImpl.getInstance().setLanguage(customLanguage);
    }

    public enum Language {
        NONE                ("", null),                                 // for internal use
        KOREAN              ("ko-kr", new Locale("ko", "KR")),          // 한국어
        JAPANESE            ("ja-jp", new Locale("ja", "JP")),          // 日本語
        ENGLISH             ("en-us", new Locale("en", "US")),          // English
        THAI                ("th-th", new Locale("th", "TH")),          // Thai
        SIMPLIFIED_CHINESE  ("zh-cn", new Locale("zh", "CN")),          // 简体中文
        TRADITIONAL_CHINESE ("zh-tw", new Locale("zh", "TW")),          // 繁體中文
        TURKISH             ("tr-tr", new Locale("tr", "TR")),          // Türkçe
        ARABIC              ("ar-eg", new Locale("ar", "EG")),          // اللغة العربية
        FRENCH              ("fr-fr", new Locale("fr", "FR")),          // Français
        ITALIAN             ("it-it", new Locale("it", "IT")),          // Italiano
        GERMAN              ("de-de", new Locale("de", "DE")),          // Deutsche
        SPANISH             ("es-es", new Locale("es", "ES")),          // Español
        PORTUGUESE          ("pt-pt", new Locale("pt", "PT")),          // Português
        INDONESIAN          ("id-id", new Locale("id", "ID")),          // Bahasa Indonesia
        RUSSIAN             ("ru-ru", new Locale("ru", "RU")),          // Русский
        DUTCH               ("nl-nl", new Locale("nl", "NL")),          // Nederlands
        VIETNAMESE          ("vi-vn", new Locale("vi", "VN"));          // Tiếng Việt

        private String value;
        private Locale locale;

        private boolean isSameValue(String value) {
            if (this.value.equals(value)) {
                return true;
            }
            return false;
        }

        public static Language getLanguage(String value) {
            if (KOREAN.isSameValue(value)) {
                return KOREAN;
            } else if (JAPANESE.isSameValue(value)) {
                return JAPANESE;
            } else if (ENGLISH.isSameValue(value)) {
                return ENGLISH;
            } else if (THAI.isSameValue(value)) {
                return THAI;
            } else if (SIMPLIFIED_CHINESE.isSameValue(value)) {
                return SIMPLIFIED_CHINESE;
            } else if (TRADITIONAL_CHINESE.isSameValue(value)) {
                return TRADITIONAL_CHINESE;
            } else if (TURKISH.isSameValue(value)) {
                return TURKISH;
            } else if (ARABIC.isSameValue(value)) {
                return ARABIC;
            } else if (FRENCH.isSameValue(value)) {
                return FRENCH;
            } else if (ITALIAN.isSameValue(value)) {
                return ITALIAN;
            } else if (GERMAN.isSameValue(value)) {
                return GERMAN;
            } else if (SPANISH.isSameValue(value)) {
                return SPANISH;
            } else if (PORTUGUESE.isSameValue(value)) {
                return PORTUGUESE;
            } else if (INDONESIAN.isSameValue(value)) {
                return INDONESIAN;
            } else if (RUSSIAN.isSameValue(value)) {
                return RUSSIAN;
            } else if (DUTCH.isSameValue(value)) {
                return DUTCH;
            } else if (VIETNAMESE.isSameValue(value)) {
                return VIETNAMESE;
            } else {
                return NONE;
            }
        }

        Language(String value, Locale locale) {
            this.value = value;
            this.locale = locale;
        }

        public String getValue() {
            return this.value;
        }

        public Locale getLocale() {
            return this.locale;
        }
    }

    /**
     * Default theme for UI views.
     * <p>
     * If not set, will use Theme_Translucent_NoTitleBar
     */
    public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;

    /**
     * Use Fullscreen to overlap the notification bar.
     * <p>
     * Default value is true.
     */
    public static boolean IS_CLEAR_FULLSCREEN = true;

    /**
     * Use KAKAO SDK Version 2
     * <p>
     * Default value is false.
     */
    public static boolean USE_KAKAO_SDK_VERSION_2 = false;

    /**
     * Default value is true.
     */
    public static boolean EXCEPTION_KAKAO_SDK_INCLUDED_BOTH_VER_1_AND_VER_2 = true;

    /**
     * Hides the title bar of the notice view.
     * <p>
     * Default value is false.
     */
    public static boolean IS_HIDDEN_NOTICE_TITLE_BAR = false;

    /**
     * GMC2 URL 을 변경합니다.
     *
     * @param url gmc2 url
     */
    @Deprecated
    public static void setGMC2Url(String url) {
        ConfigurationImpl.getInstance().setGmc2Url(url);
    }

    /**
     * GMC2 URL 을 반환합니다.
     *
     * @return gmc2 url
     */
    @Deprecated
    public static String getGMC2Url() {
        return ConfigurationImpl.getInstance().getGmc2Url();
    }

    /**
     * 현지화 레벨 설정.
     *
     * @param level 현지화 레벨
     */
    public static void setLocalizedLevel(String level) {
        ConfigurationImpl.getInstance().setLocalizedLevel(level);
    }

    /**
     * 현지화 레벨 반환
     *
     * @return 현지화 레벨
     */
    public static String getLocalizedLevel() {
        return ConfigurationImpl.getInstance().getLocalizedLevel();
    }

    /**
     * Returns the major.minor part of the SDK version.
     */
    public static String getMajorVersion() {
        String version = getSDKVersion();
        String[] versions = version.split("\\.");

        return versions[0] + "." + versions[1];
    }

    public static String getSDKVersion() {
        return "4.8.1.3";
    }

    /**
     * Sets SDK Type.
     *
     * @param sdkType set to SDK Type
     */
    public static void setSDKType(SDKType sdkType) {
        ConfigurationImpl.getInstance().setSDKType(sdkType);
    }

    /**
     * Return SDK Type Value.
     *
     * @return SDK Type
     */
    public static SDKType getSDKType() {
        return ConfigurationImpl.getInstance().getSDKType();
    }

    public enum SDKType {
        Default,
        NChina;

        @SuppressWarnings("SameParameterValue")
        public static SDKType get(String name) {
            if (TextUtils.isEmpty(name)) {
                return Default;
            }

            for (SDKType type : SDKType.values()) {
                if (type.name().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
                    return type;
                }
            }

            return Default;
        }
    }

    /**
     * Zalvovan SDK UseAdvertisingId.
     * <p>
     * if enabled, use AdvertisingId
     *
     * @param enable use if true
     */
    public static void setUseAdvertisingId(boolean enable) {
        ConfigurationImpl.getInstance().setUseAdvertisingId(enable);
    }

    /**
     * Zalvovan SDK getUseAdvertisingId.
     *
     * @return true if AdvertisingId is enabled
     */
    public static boolean getUseAdvertisingId() {
        return ConfigurationImpl.getInstance().getUseAdvertisingId();
    }
}
