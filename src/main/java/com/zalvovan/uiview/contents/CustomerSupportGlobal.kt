/*
 * Describes the customer support contents with contents code 2, the name "customersupport" and its
 * own preference store. It defines the five location codes and the names that CustomerSupport
 * sends as urlparam. It also turns a deep-link show path into a new CustomerSupport subclass for
 * that location.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

// 1:1 문의
object CustomerSupportGlobal : Contents.Global() {
    override val contentsCode = 2
    override val contentsName: String = "customersupport"

    override val preferenceConfig =
        WebViewPreference.Config("ZalvovanS.CustomerSupport")

    /**
     * Codes 12001 to 12005 each map to one CustomerSupport nested class and one entry in
     * LOCATION_NAMES.
     */
    const val LOCATION_HOME = 12001
    const val LOCATION_FAQ = 12002
    const val LOCATION_INQUIRY = 12003
    const val LOCATION_GUIDE = 12004
    const val LOCATION_INQUIRY_HISTORY = 12005

    /**
     * A location missing from this map would make CustomerSupport append a null urlparam value.
     */
    internal val LOCATION_NAMES = hashMapOf(
        LOCATION_HOME to "home",
        LOCATION_FAQ to "faq",
        LOCATION_INQUIRY to "consult",
        LOCATION_GUIDE to "guide",
        LOCATION_INQUIRY_HISTORY to "myList"
    )

    override fun getContentsForShowDeepLink(
        activity: Activity,
        showPathUri: Uri
    ): Contents? {
        // An unrecognised location is passed to onInvalidLocation, and the method then returns
        // null.
        when (val location = getLocation(showPathUri)) {
            LOCATION_HOME -> return CustomerSupport.Home()
            LOCATION_FAQ -> return CustomerSupport.Faq()
            LOCATION_INQUIRY -> return CustomerSupport.Inquiry()
            LOCATION_GUIDE -> return CustomerSupport.Guide()
            LOCATION_INQUIRY_HISTORY -> return CustomerSupport.InquiryHistory()
            else -> onInvalidLocation(activity, location)
        }

        return null
    }

    private val TAG = CustomerSupportGlobal::class.java.name
}
