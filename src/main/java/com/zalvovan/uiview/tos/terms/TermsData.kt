/*
 * Models one terms entry that is read from and written back to JSON with the same keys, with its
 * yes/no flags stored as "Y"/"N" strings. Derived getters build display text: the title with a
 * localized required or optional label, and notice messages whose placeholders are filled with the
 * application name and today's date. Both reach the current activity through ActivityManager and
 * fall back when it is absent.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

data class TermsData(
    val termsCode: String = "", // 약관 코드
    val title: String = "",     // 약관 제목
    val url: String = "",       // 약관 URL
    val isRequired: Boolean = false,       // 필수, 선택 여부
    val isExistContent: Boolean = false,   // 내용 사용 여부
    val useAgree: Boolean = false,
    val useAlert: Boolean = false,
    val originAgreedMessage: String = "",          // 동의하기 알림
    val originDisagreeMessage: String = ""  // 비동의 컨펌창 알림
) {
    /**
     * A flag is true only for "Y" in any letter case; "N", any other value or a missing key gives
     * false. Text fields go through optStringNonNull, so missing or JSON null values become empty
     * strings.
     */
    constructor(json: JSONObject): this(
        json.optStringNonNull("termsCode"),
        json.optStringNonNull("title"),
        json.optStringNonNull("url"),
        (json.optString("required") ?: "").equals("Y", true),
        (json.optString("contentExists") ?: "").equals("Y", true),
        (json.optString("useAgree") ?: "").equals("Y", true),
        (json.optString("useNotice") ?: "").equals("Y", true),
        json.optStringNonNull("agreeNotice"),
        json.optStringNonNull("disagreeNotice")

    )

    companion object {
        private val TAG: String = TermsData::class.java.name

        // Android's optString turns a JSON null into the text "null", so that value is mapped to
        // an empty string, e.g. {"url": null} yields url "".
        private fun JSONObject.optStringNonNull(key: String) = optString(key)?.takeIf {
            it != "null"
        } ?: ""
    }

    /**
     * Declared in the body, so it is left out of equals, hashCode, copy and toJsonObject; a copy
     * starts unchecked.
     */
    var checked = false

    val titleAndRequired: String
        get() = run {
            val requiredStringRes = if (isRequired) R.string.nm_terms_of_service_required
                                    else R.string.nm_terms_of_service_optional
            // Without an activity the label can't be localized, so the plain title is returned,
            // e.g. "Privacy" instead of "Privacy (label)".
            ActivityManager.getInstance().activity?.let {
                "${title} (${WebViewUtil.getLocaleContext(it).getString(requiredStringRes)})"
            } ?: run {
                Log.w(TAG, "[titleAndRequired] activity is null")
                title
            }
        }

    val agreedMessage
        get() = originAgreedMessage.formatForTerms()

    val disagreedMessage
        get() = originDisagreeMessage.formatForTerms()

    /**
     * Evaluated on every read of agreedMessage or disagreedMessage, so {agreeDate} holds the date
     * of that read, not the date the data was loaded.
     */
    private fun String.formatForTerms(): String {
        return replace("{gameName}", ActivityManager.getInstance().run {
            Utils.getApplicationName(applicationContext)
        }).replace("{agreeDate}", ActivityManager.getInstance().run {
            getCurrentTime(activity)
        })
    }

    private fun getCurrentTime(activity: Activity?): String {
        val currentLocale = Configuration.getLanguage().locale ?: Locale.ENGLISH
        val calendar = Calendar.getInstance(currentLocale)
        // Adds 543 to the year when the current language matches the Thai locale's language, e.g.
        // 2024 becomes 2567.
        with(Configuration.Language.THAI.locale) {
            if (currentLocale.language == language) {
                calendar.add(Calendar.YEAR, 543)
            }
        }

        // Without an activity the pattern can't be read from localized resources, so a fixed
        // month/day/year pattern is used.
        val pattern = if (activity != null) {
            WebViewUtil.getLocaleContext(activity).getString(R.string.nm_terms_of_service_date_format)
        } else {
            "MM/dd/yyyy"
        }
        val simpleDateFormat = SimpleDateFormat(pattern, currentLocale)

        return simpleDateFormat.format(calendar.time)
    }

    val isValid: Boolean get() {
        // Entries with no code or no title are invalid; an empty url is still allowed.
        return (termsCode.isNotEmpty() && title.isNotEmpty())
    }

    /**
     * Writes exactly the keys the JSON constructor reads, so parsing the result gives an equal
     * object; checked is not written.
     */
    fun toJsonObject(): JSONObject {
        return JSONObject().also {
            it.put("termsCode", termsCode)
            it.put("title", title)
            it.put("url", url)
            it.put("required", if (isRequired) "Y" else "N")
            it.put("contentExists", if (isExistContent) "Y" else "N")
            it.put("useAgree", if (useAgree) "Y" else "N")
            it.put("useNotice", if (useAlert) "Y" else "N")
            it.put("agreeNotice", originAgreedMessage)
            it.put("disagreeNotice", originDisagreeMessage)
        }
    }
}
