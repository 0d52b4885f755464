/*
 * When run, this Runnable reports a failure Result to the listener, with a detail code made by
 * adding the validation offset to a lazily computed base, and passes on the validation message.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result

import kotlin.reflect.KProperty

internal class PushNotificationUpdatePushToServerClosure : Runnable {

    private val listener: (Result) -> Unit
    private val detailCodeBase: Lazy<Int>
    private val detailCodeBaseProperty: KProperty<*>
    private val validate: Pair<Int, String>

    constructor(
            listener: (Result) -> Unit,
            detailCodeBase: Lazy<Int>,
            detailCodeBaseProperty: KProperty<*>,
            validate: Pair<Int, String>
    ) {
        this.listener = listener
        this.detailCodeBase = detailCodeBase
        this.detailCodeBaseProperty = detailCodeBaseProperty
        this.validate = validate
    }

    override fun run() {
        // The base is computed on first access, so a base of -8901000 with offset 5 gives
        // -8900995.
        listener(Result(Result.DOMAIN, 1048578, detailCodeBase.value + validate.first, validate.second))
    }
}
