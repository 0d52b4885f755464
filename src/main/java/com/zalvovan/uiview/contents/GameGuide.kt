/*
 * Builds the game guide page URL for a web view. onLoadUrl returns the sign-in check's result when
 * it is non-null, and result code 2 when the session has no guide URL. Otherwise it appends the
 * configured game code as a path segment, plus an optional menu fragment. Unless the page was
 * opened from a deep link, the do-not-show-today check can still replace the URL result.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig

/**
 * Web view content that shows the game guide page for the current game.
 *
 * @property menuId optional menu appended to the guide URL as a fragment
 */
internal class GameGuide(private var menuId: String? = null) : Contents() {
  companion object {
    private val TAG = GameGuide::class.java.name
  }

  override val adjustResize: Boolean
    get() = false

  override val global: Global
    get() = GameGuideGlobal

  override val defaultConfig: WebViewConfig = WebViewConfig().useTitleBar(false)
      .byGMC2StrokeColor()
      .byGMC2Boolean("gameGuideFloatingBackButton") { config: WebViewConfig, useFloatingBackButton: Boolean? ->
        Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
        config.useFloatingBackButton(useFloatingBackButton)
      }

  override fun onLoadUrl(context: Context): URLResult {
    val session = SessionImpl.getInstance()

    val authErrorResult = checkSignIn()
    if (authErrorResult != null) {
      return authErrorResult
    }

    val gameGuideUrl = session.getUrl("gameGuideUrl")
    if (gameGuideUrl.isNullOrEmpty()) {
      return resultFactory.create(2).toUrlResult()
    }
    // With base URL ".../guide", game code G and menuId 7, this yields ".../guide/G#cont/7"; a
    // null or empty menuId adds no fragment.
    var newUrl = Uri.parse(gameGuideUrl).buildUpon()
        .appendPath(ConfigurationImpl.getInstance().gameCode)
        .build().toString()
    if (!menuId.isNullOrEmpty()) {
      newUrl += "#cont/$menuId"
    }
    Log.d(TAG, "GameGuideUrl : $newUrl")

    if (!fromDeepLink) {
      val doNotShowAgainErrorResult = checkDoNotShowToday(context, newUrl)
      if (doNotShowAgainErrorResult != null) {
        return doNotShowAgainErrorResult
      }
    }
    return URLResult(newUrl, null)
  }
}
