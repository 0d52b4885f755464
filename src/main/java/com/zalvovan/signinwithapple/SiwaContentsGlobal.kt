package com.zalvovan.signinwithapple

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

object SiwaContentsGlobal : Contents.Global() {

    private const val CONTENTS_NAME = "SignInWithApple"
    private const val CONTENTS_CODE = 90

    private val PREFERENCE_CONFIG = WebViewPreference.Config("ZalvovanS.SignInWithApple")

    override fun getContentsName() = CONTENTS_NAME

    override fun getContentsCode() = CONTENTS_CODE

    override fun getPreferenceConfig() = PREFERENCE_CONFIG
}
