/*
 * Gives this web content its fixed name, its numeric code 90 and its preference file. SiwaContents
 * exposes this object as its global.
 */
package com.zalvovan.signinwithapple

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

object SiwaContentsGlobal : Contents.Global() {

    private const val CONTENTS_NAME = "SignInWithApple"
    private const val CONTENTS_CODE = 90

    /**
     * This is the same file name as SiwaDataManager.PREF_FILE_NAME.
     */
    private val PREFERENCE_CONFIG = WebViewPreference.Config("ZalvovanS.SignInWithApple")

    override val contentsName: String = CONTENTS_NAME

    override val contentsCode: Int = CONTENTS_CODE

    override val preferenceConfig: WebViewPreference.Config = PREFERENCE_CONFIG
}
