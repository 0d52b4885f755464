/*
 * Static getters and setters expose SDK settings held in Configuration and Session to integer,
 * boolean and string callers. Every public method calls setActivity, so an activity is registered
 * with ActivityManager before any setting is touched. nmg_configuration_setLanguage and
 * nmg_configuration_setSDKType convert their argument before that call. Languages cross the
 * boundary as indices 0 to 17 through two mirrored if-chains, and the SDK type crosses as a
 * string. OTP settings and the notice title-bar flag are read and written as static fields rather
 * than through methods.
 */
package com.zalvovan.unity;

import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;

public class NMGConfigurationUnity {

    public static final String VERSION = "4.8.1.1";

    private static final String TAG = NMGConfigurationUnity.class.getSimpleName();

    public static String nmg_configuration_getSDKVersion() {
        setActivity();
        return Configuration.getSDKVersion();
    }

    public static String nmg_configuration_getGameCode() {
        setActivity();
        return Configuration.getGameCode();
    }

    public static void nmg_configuration_setGameCode(String gameCode) {
        setActivity();
        Configuration.setGameCode(gameCode);
    }

    public static String nmg_configuration_getZone() {
        setActivity();
        return Configuration.getZone();
    }

    public static void nmg_configuration_setZone(String zone) {
        setActivity();
        Configuration.setZone(zone);
    }

    public static String nmg_configuration_getMarket() {
        setActivity();
        return Configuration.getMarket();
    }

    public static void nmg_configuration_setMarket(String zone) {
        setActivity();
        Configuration.setMarket(zone);
    }

    public static boolean nmg_configuration_getUseLog() {
        setActivity();
        return Configuration.getUseLog();
    }

    public static void nmg_configuration_setUseLog(boolean useLog) {
        setActivity();
        Configuration.setUseLog(useLog);
    }

    public static int nmg_configuration_getHttpTimeOutSec() {
        setActivity();
        return Configuration.getHttpTimeOutSec();
    }

    public static void nmg_configuration_setHttpTimeOutSec(int sec) {
        setActivity();
        Configuration.setHttpTimeOutSec(sec);
    }

    public static int nmg_configuration_getLanguage() {
        setActivity();
        Configuration.Language language = Configuration.getLanguage();
        // The language is logged both before and after mapping, so the enum name and the index
        // handed back can be compared in the log.
        Log.i(TAG, "nmg_configuration_getLanguage " + language.name());

        // The enum is mapped to a fixed index by explicit comparison rather than ordinal, so the
        // numbers stay stable if Configuration.Language is reordered. For example, JAPANESE gives
        // 2, and NONE or any value without a branch gives 0.
        int languageIdx = 0;
        if (language == Configuration.Language.NONE) {
            languageIdx = 0;
        } else if (language == Configuration.Language.KOREAN) {
            languageIdx = 1;
        } else if (language == Configuration.Language.JAPANESE) {
            languageIdx = 2;
        } else if (language == Configuration.Language.ENGLISH) {
            languageIdx = 3;
        } else if (language == Configuration.Language.THAI) {
            languageIdx = 4;
        } else if (language == Configuration.Language.SIMPLIFIED_CHINESE) {
            languageIdx = 5;
        } else if (language == Configuration.Language.TRADITIONAL_CHINESE) {
            languageIdx = 6;
        } else if (language == Configuration.Language.TURKISH) {
            languageIdx = 7;
        } else if (language == Configuration.Language.ARABIC) {
            languageIdx = 8;
        } else if (language == Configuration.Language.FRENCH) {
            languageIdx = 9;
        } else if (language == Configuration.Language.ITALIAN) {
            languageIdx = 10;
        } else if (language == Configuration.Language.GERMAN) {
            languageIdx = 11;
        } else if (language == Configuration.Language.SPANISH) {
            languageIdx = 12;
        } else if (language == Configuration.Language.PORTUGUESE) {
            languageIdx = 13;
        } else if (language == Configuration.Language.INDONESIAN) {
            languageIdx = 14;
        } else if (language == Configuration.Language.RUSSIAN) {
            languageIdx = 15;
        } else if (language == Configuration.Language.DUTCH) {
            languageIdx = 16;
        } else if (language == Configuration.Language.VIETNAMESE) {
            languageIdx = 17;
        }

        Log.i(TAG, "nmg_configuration_getLanguage " + languageIdx);

        return languageIdx;
    }

    public static void nmg_configuration_setLanguage(int languageIdx) {
        // This is the inverse of nmg_configuration_getLanguage. For example, index 3 gives
        // ENGLISH, and any index outside 1 to 17, negatives included, falls back to NONE. The two
        // chains must be edited together, or a language set here reads back as a different index.
        Configuration.Language language = Configuration.Language.NONE;
        if (languageIdx == 0) {
            language = Configuration.Language.NONE;
        } else if (languageIdx == 1) {
            language = Configuration.Language.KOREAN;
        } else if (languageIdx == 2) {
            language = Configuration.Language.JAPANESE;
        } else if (languageIdx == 3) {
            language = Configuration.Language.ENGLISH;
        } else if (languageIdx == 4) {
            language = Configuration.Language.THAI;
        } else if (languageIdx == 5) {
            language = Configuration.Language.SIMPLIFIED_CHINESE;
        } else if (languageIdx == 6) {
            language = Configuration.Language.TRADITIONAL_CHINESE;
        } else if (languageIdx == 7) {
            language = Configuration.Language.TURKISH;
        } else if (languageIdx == 8) {
            language = Configuration.Language.ARABIC;
        } else if (languageIdx == 9) {
            language = Configuration.Language.FRENCH;
        } else if (languageIdx == 10) {
            language = Configuration.Language.ITALIAN;
        } else if (languageIdx == 11) {
            language = Configuration.Language.GERMAN;
        } else if (languageIdx == 12) {
            language = Configuration.Language.SPANISH;
        } else if (languageIdx == 13) {
            language = Configuration.Language.PORTUGUESE;
        } else if (languageIdx == 14) {
            language = Configuration.Language.INDONESIAN;
        } else if (languageIdx == 15) {
            language = Configuration.Language.RUSSIAN;
        } else if (languageIdx == 16) {
            language = Configuration.Language.DUTCH;
        }
        else if (languageIdx == 17) {
            language = Configuration.Language.VIETNAMESE;
        }

        // The activity is registered only after the index has been mapped, immediately before the
        // setting is written.
        setActivity();
        Configuration.setLanguage(language);
    }

    public static String nmg_configuration_getCustomLanguage() {
        setActivity();
        return Configuration.getCustomLanguage();
    }

    public static void nmg_configuration_setCustomLanguage(String strCustomLanguageCode) {
        setActivity();
        Configuration.setCustomLanguage(strCustomLanguageCode);
    }

    public static boolean nmg_configuration_getUsePush() {
        setActivity();
        return Configuration.getUsePush();
    }

    public static void nmg_configuration_setUsePush(boolean usePush) {
        setActivity();
        Configuration.setUsePush(usePush);
    }

    public static int nmg_configuration_getOTPLength() {
        setActivity();
        // The OTP settings live in static fields on Session, so a value written by the setters
        // below is what every later reader in the process sees.
        return Session.OTP_LENGTH;
    }

    public static void nmg_configuration_setOTPLength(int length) {
        setActivity();
        Session.OTP_LENGTH = length;
    }

    public static int nmg_configuration_getOTPLifeCycle() {
        setActivity();
        // The lifecycle value is returned as stored in Session, with no conversion on this side.
        return Session.OTP_LIFE_CYCLE;
    }

    public static void nmg_configuration_setOTPLifeCycle(int lifeCycle) {
        setActivity();
        Session.OTP_LIFE_CYCLE = lifeCycle;
    }

    public static int nmg_configuration_getOTPHistoryPeriod() {
        setActivity();
        // The history period is read the same way, straight from the static Session field.
        return Session.OTP_HISTORY_PERIOD;
    }

    public static void nmg_configuration_setOTPHistoryPeriod(int lifeCycle) {
        setActivity();
        Session.OTP_HISTORY_PERIOD = lifeCycle;
    }

    public static boolean nmg_configuration_getIsHiddenNoticeTitleBar() {
        setActivity();
        // The title-bar flag is a public static field on Configuration, read and written directly
        // with no setter logic in between.
        return Configuration.IS_HIDDEN_NOTICE_TITLE_BAR;
    }

    public static void nmg_configuration_setIsHiddenNoticeTitleBar(boolean isHidden) {
        setActivity();
        Configuration.IS_HIDDEN_NOTICE_TITLE_BAR = isHidden;
    }

    public static String nmg_configuration_getLocalizedLevel() {
        setActivity();
        return Configuration.getLocalizedLevel();
    }

    public static void nmg_configuration_setLocalizedLevel(String localizedLevel) {
        setActivity();
        Configuration.setLocalizedLevel(localizedLevel);
    }

    public static String nmg_configuration_getGMC2Url() {
        setActivity();
        return Configuration.getGMC2Url();
    }

    public static void nmg_configuration_setGMC2Url(String gmc2Url) {
        setActivity();
        Configuration.setGMC2Url(gmc2Url);
    }

    public static String nmg_configuration_getSDKType() {
        setActivity();
        // The SDK type is returned as the toString() form of the Configuration.SDKType value.
        return Configuration.getSDKType().toString();
    }

    public static void nmg_configuration_setSDKType(String cSdkType) {
        // The string is converted by SDKType.get before setActivity runs. What an unrecognized
        // name turns into is decided inside get.
        Configuration.SDKType sdkType = Configuration.SDKType.get(cSdkType);
        setActivity();
        Configuration.setSDKType(sdkType);
    }

    // Registers the Unity activity when none has been set yet.
    private static void setActivity() {
        // An activity already held by ActivityManager is never replaced, so the first one
        // registered stays in place even if NMGUnityPlayer later reports a different activity.
        if (ActivityManager.getInstance().getActivity() == null) {
            ActivityManager.getInstance().setActivity(NMGUnityPlayer.getCurrentActivity());
        }
    }
}
