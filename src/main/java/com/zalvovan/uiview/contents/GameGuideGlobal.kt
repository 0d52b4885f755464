/*
 * Describes the game guide contents as a whole: its preference key, code and name. It turns a
 * deep-link show path into a GameGuide only when the path's location is 19001.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object GameGuideGlobal : Contents.Global() {
  private val TAG = javaClass.name
  const val LOCATION_GAME_GUIDE = 19001

  override val preferenceConfig = WebViewPreference.Config("ZalvovanS.GameGuide")

  override val contentsCode: Int
    get() = 3

  override val contentsName: String
    get() = "gameguide"

  override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
    val location = getLocation(showPathUri)
    if (location != LOCATION_GAME_GUIDE) {
      onInvalidLocation(activity, location)
      return null
    }

    // A missing menuid parameter gives null, so the guide opens without a menu fragment.
    val menuId = showPathUri.getQueryParameter("menuid")
    return GameGuide(menuId)
  }

}
