/*
 * Maps show deep links to the coupon contents. Only LOCATION_COUPON yields a new Coupon; any other
 * location is reported through onInvalidLocation, and the result is null.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

object CouponGlobal : Contents.Global() {
    override val contentsCode: Int
        get() = 8
    override val contentsName: String
        get() = "coupon"
    private val TAG = javaClass.name

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Coupon")

    /**
     * This constant is private, so only this object matches against it.
     */
    private const val LOCATION_COUPON        = 21001

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        return when(val location = getLocation(showPathUri)) {
            LOCATION_COUPON -> Coupon()
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }
    }
}
