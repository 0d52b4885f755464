/*
 * Builds WebView result objects whose integer codes pack a kit code, a contents code and an error
 * number into one negative value, and turns such codes back into messages. makeResultCode makes
 * the code. getErrorMessage first matches the content-specific constants and otherwise reads the
 * last three digits as a generic ERROR_CODE_ value. The companion create keeps one Factory per
 * contents number, and Factory.create adds the deep-link marker, a prefix and the formatted
 * message. The content-specific constants are computed from each content class's contents code
 * when the companion is initialized.
 */
package com.zalvovan.uiview

import android.util.SparseArray

import com.zalvovan.uiview.contents.ChannelConnectGlobal
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.contents.NoticeGlobal
import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.contents.SelfCertificationGlobal

import kotlin.jvm.JvmStatic

class WebViewResult(val resultCode: Int, val message: String, val data: Any? = null) {
    /**
     * Any non-negative code counts as success: RESULT_OK (0) does, while codes that makeResultCode
     * builds from a non-negative error number are negative.
     */
    val isSuccess = resultCode >= 0

    override fun toString(): String {
        val str = "[$resultCode] $message"
        if (data != null) {
            return str + "\n$data"
        }
        return str
    }

    /**
     * Holds one contents code and a default prefix, so every result it builds for that content
     * shares the same code range and message lead-in.
     */
    class Factory(val contentsCode: Int, val prefix: String = "") {
        fun create(
            errorCode: Int,
            kitCode: Int? = null,
            fromDeepLink: Boolean = false,
            data: Any? = null,
            format: String = "",
            prefix: String = "",
            errorMessage: String? = null
        ): WebViewResult {
            // kitCode null means the default KIT_CODE, as in makeResultCode.
            val resultCode = makeResultCode(errorCode, contentsCode, kitCode)

            // The message is an optional "Deeplink | ", then the call's prefix if it is non-empty
            // or else the factory's, then the template with format put in for %s. An errorMessage
            // replaces the looked-up template but is still used as a format string. A template
            // with no %s ignores the extra argument.
            var msg = StringBuilder().apply {
                if (fromDeepLink) {
                    append("Deeplink | ")
                }
                if (prefix.isNotEmpty()) {
                    append(prefix)
                } else {
                    append(this@Factory.prefix)
                }
            }.append(
                String.format(
                    errorMessage ?: getErrorMessage(resultCode),
                    format
                )
            ).toString()

            return WebViewResult(resultCode, msg, data)
        }
    }

    companion object {

        const val ERROR_CODE_UNKNOWN = 0
        const val ERROR_CODE_NOT_SIGN_IN = 1
        const val ERROR_CODE_EMPTY_URL = 2
        const val ERROR_CODE_NOT_CREATE_SESSION = 3
        const val ERROR_CODE_JSON_PARSING_FAILED = 4
        const val ERROR_CODE_IS_NOT_SHOW_TODAY = 5
        const val ERROR_CODE_SKIP = 6
        const val ERROR_CODE_INVALID_LOCATION = 7
        const val ERROR_CODE_ALREADY_SHOWING = 8
        const val ERROR_CODE_ALREADY_CALLED_SHOW = 9
        const val ERROR_CODE_ACTIVITY_IS_FINISHING = 10
        const val ERROR_CODE_EMPTY_DEEPLINK_PATH = 11
        const val ERROR_CODE_UNDEFINED_DEEPLINK_PATH = 12
        const val ERROR_CODE_NETWORK_ERROR = 13
        const val ERROR_CODE_FAILED_RESPONSE = 14
        const val ERROR_CODE_EMPTY_PID = 15
        const val ERROR_CODE_EMPTY_GAME_CODE = 16

        const val RESULT_CODE_OK = 0
        @JvmField val RESULT_OK = WebViewResult(RESULT_CODE_OK, "")

        /**
         * These codes are computed during companion initialization, so each content class's
         * getContentsCode() must already give its final value then. Their error numbers (101 and
         * up) lie outside the generic ERROR_CODE_ range read from the last three digits.
         */
        @JvmField val RESULT_CODE_NOTICE_EMPTY = makeResultCode(101, NoticeGlobal.getContentsCode())

        @JvmField val RESULT_CODE_FORUM_CAFE_NOT_EXIST         = makeResultCode(101, ForumGlobal.getContentsCode())
        @JvmField val RESULT_CODE_FORUM_INVALID_FORUM_TYPE     = makeResultCode(103, ForumGlobal.getContentsCode())
        @JvmField val RESULT_CODE_FORUM_EMPTY_GUILD_ID         = makeResultCode(104, ForumGlobal.getContentsCode())
        @JvmField val RESULT_CODE_FORUM_INTRO_DISABLE          = makeResultCode(106, ForumGlobal.getContentsCode())
        @JvmField val RESULT_CODE_FORUM_NOTICE_EMPTY           = makeResultCode(107, ForumGlobal.getContentsCode())

        @JvmField val RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED = makeResultCode(101, ChannelConnectGlobal.getContentsCode())
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED         = makeResultCode(102, ChannelConnectGlobal.getContentsCode())
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY       = makeResultCode(103, ChannelConnectGlobal.getContentsCode())
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD    = makeResultCode(104, ChannelConnectGlobal.getContentsCode())
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST                 = makeResultCode(105, ChannelConnectGlobal.getContentsCode())
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED   = makeResultCode(106, ChannelConnectGlobal.getContentsCode())

        @JvmField val RESULT_CODE_SELF_CERTIFICATION_CANCELED = makeResultCode(101, SelfCertificationGlobal.getContentsCode())
        @JvmField val RESULT_CODE_SELF_CERTIFICATION_FAILED = makeResultCode(102, SelfCertificationGlobal.getContentsCode())

        @JvmField val RESULT_CODE_PROMOTION_EMPTY_PROMOTION = makeResultCode(101, PromotionGlobal.getContentsCode())

        /**
         * Caches one Factory per contents number. Each is created on first use with an empty
         * prefix and reused after that.
         */
        private val factories = SparseArray<Factory>()

        @JvmStatic
        fun create(
            errorCode: Int,
            contentsNum: Int,
            kitCode: Int? = null,
            fromDeepLink: Boolean = false,
            data: Any? = null,
            format: String = "",
            prefix: String = "",
            errorMessage: String? = null
        ): WebViewResult {
            val factory: Factory
            // Only the first request for a contents number adds an entry, so the same Factory is
            // returned for later calls with that number.
            if (factories.get(contentsNum) == null) {
                factories.append(contentsNum, Factory(contentsNum))
            }
            factory = factories[contentsNum]
            return factory.create(errorCode, kitCode, fromDeepLink, data, format, prefix, errorMessage)
        }

        /**
         * Used whenever a caller passes no kitCode. It forms the leading digits of every result
         * code.
         */
        private const val KIT_CODE = 65

        @JvmStatic
        fun makeResultCode(errorCode: Int, contentsNum: Int, kitCode: Int? = null): Int {
            // With the default kit 65 and contentsNum 3, basicCode = 65 * 100000 + 3 * 1000 =
            // 6,503,000.
            val basicCode = (kitCode ?: KIT_CODE) * 100000 + contentsNum * 1000

            // The base is negated. An error number at or above it is subtracted, so errorCode 2
            // gives -6,503,002. An errorCode already below the base, such as -6,503,002, is
            // returned unchanged, so passing a finished code through again leaves it as it is.
            return (basicCode * -1).let {
                if (errorCode >= it)
                    it - errorCode
                else errorCode
            }
        }

        @JvmStatic
        fun getErrorMessage(resultCode: Int): String {

            // Positive codes carry no message.
            if (resultCode > 0) {
                return ""
            }

            // Content-specific codes are compared with the exact values built with the default kit
            // code, so a code made with another kitCode falls through to the generic branch.
            return when(resultCode) {
                RESULT_CODE_NOTICE_EMPTY -> "Notice count is 0"
                RESULT_CODE_FORUM_CAFE_NOT_EXIST -> "Cafe not exist :\n%s"
                RESULT_CODE_FORUM_INVALID_FORUM_TYPE -> "Invalid forum type (%s)"
                RESULT_CODE_FORUM_EMPTY_GUILD_ID -> "guildId is null or empty"
                RESULT_CODE_FORUM_INTRO_DISABLE -> "forumIntroEnable is disabled"
                RESULT_CODE_FORUM_NOTICE_EMPTY -> "Forum notice count is 0"
                RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED -> "Default popup disabled"
                RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED -> "Max impressions exceeded (%s)"
                RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY -> "Already shown today"
                RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD -> "Already got all reward"
                RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST -> "Not guest"
                RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED -> "Guest popup disabled"
                RESULT_CODE_SELF_CERTIFICATION_CANCELED -> "Canceled self certification"
                RESULT_CODE_SELF_CERTIFICATION_FAILED -> "Failed self certification"
                RESULT_CODE_PROMOTION_EMPTY_PROMOTION -> "promotionList is null or empty"
                else -> {
                    // The last three digits of the result code hold the error code
                    var s = resultCode.toString()
                    // For example, "-6503002" keeps "002", which parses to 2 and gives the
                    // empty-URL text. A string of three characters or fewer, such as "-5", is
                    // parsed whole, matches no error number and gives "Unknown message".
                    if (s.length > 3) {
                        s = s.subSequence(s.length - 3, s.length).toString()
                    }
                    var code = 0
                    // If parsing fails, code stays 0 and maps to the unknown-error text.
                    try {
                        code = s.toInt()
                    } catch (ignore: NumberFormatException) {}

                    when (code) {
                        ERROR_CODE_UNKNOWN -> "Unknown error occurred"
                        ERROR_CODE_NOT_SIGN_IN -> "Not authorized. Please call Session.getInstance().signIn()"
                        ERROR_CODE_EMPTY_URL -> "Url is null or empty"
                        ERROR_CODE_NOT_CREATE_SESSION -> "Can't find activity. Please call Session.createSession"
                        ERROR_CODE_JSON_PARSING_FAILED -> "Json parsing failed, : \n%s"
                        ERROR_CODE_IS_NOT_SHOW_TODAY -> "Not show today"
                        ERROR_CODE_SKIP -> "Skipped WebView. (%s)"
                        ERROR_CODE_INVALID_LOCATION -> "Invalid location. (%s)"
                        ERROR_CODE_ALREADY_SHOWING -> "WebView already showing"
                        ERROR_CODE_ALREADY_CALLED_SHOW -> "Already called show(). Waiting for createSession..."
                        ERROR_CODE_ACTIVITY_IS_FINISHING -> "Activity is finishing"
                        ERROR_CODE_EMPTY_DEEPLINK_PATH -> "Deeplink path is null or empty"
                        ERROR_CODE_UNDEFINED_DEEPLINK_PATH -> "Undefined deeplink path"
                        ERROR_CODE_NETWORK_ERROR -> "Occurred network error"
                        ERROR_CODE_FAILED_RESPONSE -> "Received failed response : %s"
                        ERROR_CODE_EMPTY_PID -> "pid is null or empty"
                        ERROR_CODE_EMPTY_GAME_CODE -> "gameCode is null or empty"
                        else -> "Unknown message"
                    }
                }
            }
        }
    }
}
