/*
 * When run, adds Logger's lifecycle observer to the process lifecycle; that observer must already
 * be non-null.
 */
package com.zalvovan.logger

import androidx.lifecycle.ProcessLifecycleOwner

internal object LoggerCompanionInitClosure2 : Runnable {

  override fun run() {
    ProcessLifecycleOwner.get().lifecycle.addObserver(Logger.lifeCycleObserver!!)
  }

}
