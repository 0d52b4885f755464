/*
 * Supplies the fixed name, code 0 and preference config that EmailAuthContents returns as its
 * global.
 */
package com.zalvovan.emailauth.uiview

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object EmailAuthGlobal : Contents.Global() {

    override val contentsName: String = "emailauth"

    override val contentsCode: Int = 0

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Auth")

}
