/*
 * Supplies the Google client ID from the current activity's google.client.id meta-data, or an
 * empty string when that entry is absent.
 */
package com.zalvovan.googlesignin

import com.zalvovan.core.ActivityManager
import com.zalvovan.util.Utils

internal object GoogleSignInImplClientIdClosure2 : () -> String {
    override fun invoke(): String {
        return Utils.getMetaDataString(ActivityManager.getInstance().activity, "google.client.id") ?: ""
    }
}
