/*
 * Registers the self-certification contents under code 6 and name "selfcertification", with its
 * own preference store name.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

internal object SelfCertificationGlobal : Contents.Global() {
    private val TAG = javaClass.name

    override val contentsCode = 6
    override val contentsName = "selfcertification"

    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.SelfCertification")
}
