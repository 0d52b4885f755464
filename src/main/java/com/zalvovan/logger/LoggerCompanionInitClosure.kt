/*
 * Exposes Logger's static lifeCycleObserver as a mutable property reference bound to the
 * companion, so get and set read and write that field directly.
 */
package com.zalvovan.logger

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LoggerCompanionInitClosure(companion: Logger.Companion) : MutablePropertyReference0Impl(
  companion,
  Logger.Companion::class.java,
  "lifeCycleObserver",
  "getLifeCycleObserver()Lcom/zalvovan/logger/Logger\$LoggerLifeCycleObserver;",
  0) {
  override fun get(): Any? {
    return Logger.lifeCycleObserver
  }

  override fun set(value: Any?) {
    // The unchecked cast makes a null or wrongly typed value throw.
    Logger.lifeCycleObserver = value as Logger.LoggerLifeCycleObserver
  }
}
