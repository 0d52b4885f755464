/*
 * Uploads recent encrypted log files to a server as a WorkManager job. URL, authorization value
 * and expiry days come from the work input. Files in _monitoringLog are decrypted newest first,
 * and up to 10 whose log time falls between the expiry cutoff and now are collected; every other
 * scanned file is deleted. The collected logs are POSTed as newline-delimited JSON. After the
 * response is read, the send time goes to shared preferences and Logger, and the sent files are
 * deleted.
 */
package com.zalvovan.logger

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class SendLogWorker(val context: Context, val params: WorkerParameters) :
  Worker(context, params) {
  private var urlConnection: HttpURLConnection? = null

  override fun doWork(): Result {
    Log.d("#####", "worker execute ! : $params")
    sendLog(params)
    return Result.success()
  }

  private fun sendLog(params: WorkerParameters) {
    // A missing URL or authorization value ends the job before any file is touched.
    val url = params.inputData.getString(LogConst.KEY_URL) ?: return
    val signature = params.inputData.getString(LogConst.KEY_AUTHENTICATE) ?: return
    val expired = params.inputData.getInt(LogConst.KEY_VALIDATEDAY, Logger.config.validationDay)
    val dir = File(context.filesDir, "_monitoringLog")
    if (!dir.exists()) {
      return
    }

    var logData = arrayListOf<String>()
    val sentFiles = arrayListOf<File>()
    val current = System.currentTimeMillis()
    // With expired 3, logs count from midnight three days back up to, but not including, the
    // current time.
    val indate = LoggerUtil.calculateDateAddingDate(context, System.currentTimeMillis(), -expired)
    // Newest files first; at most 10 logs are sent, remaining files are kept for later.
    for (file in dir.listFiles().sortedDescending()) {
      if (logData.size >= 10) {
        break
      }
      try {
        AES256.decode(file.readText())?.run {
          if (isNotEmpty()) {
            val logJson = JSONObject(this)
            val logtime = logJson.getLong(LogConst.LOGTIME)
            if (indate <= logtime && current > logtime) {
              // Raw line breaks are flattened so each log stays on one ndjson line, and
              // TEMP_NEWLINE placeholders become an escaped \n.
              logData.add(
                replace("\n", " ")
                  .replace("\r", "")
                  .replace(LogConst.TEMP_NEWLINE, "\\n")
              )
              sentFiles.add(file)
            } else {
              print("NML expired. delete it.")
            }
          } else {
            print("NML expired. delete it.")
          }
        } ?: print("NML expired. delete it.")
      } catch (exception: Exception) {

      }
      // Files that failed to decrypt or parse, were empty, or fell outside the window are deleted
      // here.
      if (file !in sentFiles) file.delete()
    }
    if (logData.size < 1) {
      return
    }

    urlConnection?.disconnect()
    urlConnection = (URL(url).openConnection() as HttpsURLConnection).apply {
      requestMethod = "POST"
      setRequestProperty("Authorization", signature)
      setRequestProperty("Content-Type", "application/ndjson")
      doOutput = true
      doInput = true
    }
    val osw = OutputStreamWriter(urlConnection!!.outputStream)
    val newLine = "\n"
    val text = logData.joinToString(newLine)
    osw.write(text)
    osw.flush()
    osw.close()
    urlConnection!!.outputStream.flush()
    urlConnection!!.outputStream.close()
    println("URL : $url")
    println("Response Code : ${urlConnection!!.responseCode}")
    BufferedReader(InputStreamReader(urlConnection!!.inputStream)).use {
      val response = StringBuffer()
      var inputLine = it.readLine()
      while (inputLine != null) {
        response.append(inputLine)
        inputLine = it.readLine()
      }
      it.close()
      println("Response : $response")
      context.getSharedPreferences(LogConst.PREF_NAME, Context.MODE_PRIVATE)
        .run {
          val now = System.currentTimeMillis()
          edit().putLong(LogConst.PREF_KEY_LASTTIME, now).apply()

          Logger.updateSendLogTime(now)
        }
    }
    // Sent files are removed only after the response is read, so an exception during the request
    // leaves them for a later run.
    sentFiles.forEach { it.delete() }
  }

}
