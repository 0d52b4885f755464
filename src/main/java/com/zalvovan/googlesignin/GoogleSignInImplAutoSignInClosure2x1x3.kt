/*
 * When invoked, forwards the given parameter map to GoogleSignInLog's player stats report, tagged
 * with the configured game code.
 */
package com.zalvovan.googlesignin

import com.zalvovan.core.ConfigurationImpl

internal object GoogleSignInImplAutoSignInClosure2x1x3 : (Map<String, Any>) -> Unit {
    override fun invoke(params: Map<String, Any>) {
        GoogleSignInLog().sendPlayerStats(
                ConfigurationImpl.getInstance().gameCode, params
        )
    }

}
