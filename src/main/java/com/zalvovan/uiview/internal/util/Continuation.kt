/*
 * Hands a value to a waiting consumer: submit queues the data first, then counts down the shared
 * latch.
 */
package com.zalvovan.uiview.internal.util

import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch

class Continuation<T>(
    private val queue: ArrayDeque<T>,
    private val countDown: CountDownLatch,
) {

    fun submit(data: T) {
        queue.add(data)
        countDown.countDown()
    }
}
