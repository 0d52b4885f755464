/*
 * Forwards platform logs and handled exceptions from the email contents to CrashReporter, passing
 * message, detail code and exception unchanged.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.uiview.tos.CrashReporter

internal class CoppaEmailContentsListener : CoppaEmailContents.Listener {
  override fun onReportPlatformLog(message: String, detailCode: Int) {
    CrashReporter.reportPlatformLog(message, detailCode)
  }

  override fun onReportHandledException(e: Exception) {
    CrashReporter.reportException(e)
  }
}
