/*
 * Each call builds a new HashMap that maps each of the nine listed Contents classes to its Global
 * object through Contents.getGlobalContentsPair. A caller that changes the returned map does not
 * affect later calls.
 */
package com.zalvovan.uiview.contents

import kotlin.reflect.KClass

internal object ContentsGlobalsLambda : () -> HashMap<KClass<out Contents>, Contents.Global> {
    override fun invoke(): HashMap<KClass<out Contents>, Contents.Global> {
        return hashMapOf (
                Contents.getGlobalContentsPair(CommonWebView::class),
                Contents.getGlobalContentsPair(Notice::class),
                Contents.getGlobalContentsPair(GameGuide::class),
                Contents.getGlobalContentsPair(SelfCertification::class),
                Contents.getGlobalContentsPair(ChannelConnect::class),
                Contents.getGlobalContentsPair(Coupon::class),
                Contents.getGlobalContentsPair(CustomerSupport::class),
                Contents.getGlobalContentsPair(Forum::class),
                Contents.getGlobalContentsPair(Promotion::class)
        )
    }
}
