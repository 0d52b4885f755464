/*
 * Holds the shared settings of notice content: its two location codes, name and code, preference
 * names, and gmc2 wait flag. It maps a deep link's location to an Intro or InGame instance.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

object NoticeGlobal : Contents.Global() {
    // location
    const val LOCATION_INTRO = 10001
    const val LOCATION_INGAME = 10002

    private val TAG: String = NoticeGlobal::class.java.name

    override val contentsName: String get() = "notice"
    override val contentsCode: Int get() = 1
    override val waitForGMC2Loaded: Boolean get() = true

    /**
     * Two preference names given to WebViewPreference for this content's stored state.
     */
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config(
                "ZalvovanS.Notice",
                "ZalvovanS.NoticeSkipCount")

    /**
     * An unknown location is passed to onInvalidLocation and yields null, so no content opens.
     */
    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val location = getLocation(showPathUri)
        when (location) {
            LOCATION_INTRO -> return Notice.Intro()
            LOCATION_INGAME -> return Notice.InGame()
        }
        onInvalidLocation(activity, location)
        return null
    }
}
