/*
 * Builds and queues Volley requests for one URL and one HTTP method, with headers, a content type
 * and retry settings collected through setters before any execute call. The execute overloads
 * choose a default content type and turn form params, JSON or raw bytes into either a body or a
 * GET query string. The private execute maps the method string to a Volley constant, and
 * executeRequest queues a ZalvovanRequest. Success bodies and error bodies both pass through the
 * converter, so the listener gets a T even on failure. executeBitmap follows its own path with an
 * image request and fixed retry and cache constants. httpStart stores startTime in the instance,
 * and httpEndSuccess reads it to compute latency.
 */
package com.zalvovan.network

import android.net.Uri
import android.text.TextUtils
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RetryPolicy
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.zalvovan.Log
import com.zalvovan.Result
import org.json.JSONException
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate")
open class NetworkHelper<T>(private val url: String,
                            private val method: String,
                            private val converter: (ByteArray) -> T) {
    /**
     * Held in seconds and multiplied by 1000 for the retry policy, so the default of 15 gives a
     * 15000 ms initial timeout.
     */
    private var timeOutSec = 15
    private var retryCount = 1
    private var retryMultiplier: Float = 0f
    /**
     * Filled by addHeader for a Content-Type header or by the first execute overload that finds it
     * empty. Because it is stored, it carries over to later calls: execute(JSONObject) followed by
     * execute(Map) still sends application/json.
     */
    private var contentType: String = ""
    var requestQueueTag: String? = null

    private var headers: MutableMap<String, String> = HashMap()
    /**
     * Nothing shown sets this to true. When it is true, only the HttpStart and HttpEnd log calls
     * are skipped, and the latency line in httpEndSuccess is still written.
     */
    private var ignoreLog = false

    /**
     * Set in nanoseconds by httpStart and read by httpEndSuccess, so overlapping requests on one
     * instance share this single value.
     */
    private var startTime: Long = 0
    private var latency: Long = 0

    fun setTimeoutSecond(timeoutSecond: Int) {
        timeOutSec = timeoutSecond
    }

    fun setRetryCount(retryCount: Int) {
        this.retryCount = retryCount
    }

    fun setRetryMultiplier(retryMultiplier: Float) {
        this.retryMultiplier = retryMultiplier
    }

    fun addHeader(name: String, value: String) {
        if (name.isEmpty()) {
            Log.w(tag, "Header key is null.")
            return
        }

        // Header values with control or non-ASCII characters are ignored
        for (c in value) {
            // The whole header is dropped without a log if any character is a control character or
            // DEL or above. A tab (9) or "é" (233) drops it, and contentType is then left
            // unchanged too.
            val ci = c.toInt()
            if (ci <= 31 || ci >= 127) {
                return
            }
        }

        // The match ignores case, so "content-type" also sets the body content type, while the map
        // keeps the name as given. A repeated name overwrites the earlier value.
        if (name.equals("Content-Type", true)) {
            contentType = value
        }
        headers[name] = value
    }

    fun addHeaders(headers: Map<String, String>) {
        for ((key, value) in headers) {
            addHeader(key, value)
        }
    }

    /**
     * 이미지를 가져옴
     * Get image.
     */
    fun executeBitmap(listener: (Result, T?) -> Unit) {
        // No request is queued and nothing is logged, and the listener gets a null value rather
        // than a converted one.
        if (TextUtils.isEmpty(url)) {
            listener(Result(Result.SERVICE, "url is null or empty"), null)
            return
        }

        val request = ZalvovanImageRequest(url,
            headers,
            { bitmap->
                httpEndSuccess("bitmap")
                // The converter is not used on this path, and the bitmap is cast straight to T.
                listener(Result(0, "Success"), bitmap as T)
            },
            { error->
                if (error != null) {
                    val sb = StringBuilder()

                    sb.append(error.javaClass.simpleName)
                    if (!TextUtils.isEmpty(error.message)) {
                        sb.append(" [Error Message] ")
                        sb.append(error.message)
                    }

                    // Stays 0 when the error carries no networkResponse, for example a timeout
                    // before any reply arrives.
                    var httpStatusCode = 0
                    with (error.networkResponse) {
                        if (this != null) {
                            httpStatusCode = error.networkResponse.statusCode
                            if (error.networkResponse.data != null &&
                                !error.networkResponse.data.isEmpty()) {
                                sb.append(" [Response Data] ")
                                sb.append(String(error.networkResponse.data, Charsets.UTF_8))
                            }
                        }
                    }

                    httpEndFail(sb.toString())
                    // Timeouts get their own result code, and every other image error is reported
                    // as ERROR_CUSTOM_NETWORK.
                    if (error is TimeoutError) {
                        listener(
                            Result(
                                65540,
                                sb.toString(),
                                httpStatusCode
                            ), null
                        )
                    } else {
                        listener(
                            Result(
                                Result.ERROR_CUSTOM_NETWORK,
                                sb.toString(),
                                httpStatusCode
                            ), null
                        )
                    }
                } else {
                    httpEndFail(null)
                    listener(Result(Result.ERROR_CUSTOM_NETWORK, "Unknown Error"), null)
                }
            })

        // Only the timeout setting applies here. setRetryCount and setRetryMultiplier are ignored
        // in favour of the image constants, which give 2 retries with a multiplier of 2.
        request.retryPolicy = ZalvovanRetryPolicy(timeOutSec * 1000,
            IMAGE_MAX_RETRIES_DEFAULT,
            IMAGE_MAX_MULT_DEFAULT)

        // Image responses may be cached, unlike the execute path, where shouldCache defaults to
        // false.
        request.setShouldCache(IMAGE_SHOULD_CACHE_DEFAULT)

        httpStart()
        ZalvovanRequestQueue.getInstance().add(request, requestQueueTag)
    }

    private fun executeRequest(url: String,
                               method: Int,
                               priority: Request.Priority,
                               shouldCache: Boolean,
                               retryPolicy: RetryPolicy,
                               content: ByteArray?,
                               listener: (Result, T?) -> Unit) {
        // The response string is encoded back to UTF-8 bytes so that one converter serves both
        // success and error bodies.
        val resListener = {responseBody: String ->
            httpEndSuccess(responseBody)
            listener(Result(0, "Success"), converter(responseBody.toByteArray(Charsets.UTF_8)))
        }

        val errListener = { error: VolleyError? ->
            if (error != null) {
                val sb = StringBuilder()

                sb.append(error.javaClass.simpleName)
                if (!TextUtils.isEmpty(error.message)) {
                    sb.append(" [Error Message] ")
                    sb.append(error.message)
                }

                var httpStatusCode = 0
                var resultString: String? = null

                with (error.networkResponse) {
                    // resultString is non-null only when a response exists and its data is
                    // non-empty. Empty data leaves it null, like a missing response.
                    resultString = if (this != null) {
                        httpStatusCode = error.networkResponse.statusCode
                        val data = error.networkResponse.data
                        data?.takeIf { it.isNotEmpty() }?.let { String(it, Charsets.UTF_8) }?.also {
                            sb.append(" Response ")
                            sb.append(it)
                        }
                    } else {
                        null
                    }
                }

                httpEndFail(sb.toString())

                // Mapping: a timeout gets its own code, connection and network errors get
                // ERROR_CUSTOM_NETWORK, and any other error, such as a server or auth error, gets
                // SERVICE.
                val result = when (error) {
                    is TimeoutError -> {
                        Result(65540, sb.toString(), httpStatusCode)
                    }
                    is NoConnectionError, is NetworkError -> {
                        Result(Result.ERROR_CUSTOM_NETWORK, sb.toString(), httpStatusCode)
                    }
                    else -> {
                        Result(Result.SERVICE, sb.toString(), httpStatusCode)
                    }
                }

                // With no body the converter gets an empty array. For CONVERTER_JSON_OBJECT,
                // parsing "" throws, so the listener receives an empty JSONObject.
                if (resultString == null) {
                    listener(result, converter(ByteArray(0)))
                } else {
                    listener(result, converter(resultString!!.toByteArray(Charsets.UTF_8)))
                }
            } else {
                httpEndFail(null)
                listener(Result(Result.ERROR_CUSTOM_NETWORK, "Unknown Error"), converter(ByteArray(0)))
            }
        }

        val request = ZalvovanRequest(
                method,
                url,
                priority,
                headers,
                resListener,
                errListener)

        request.setShouldCache(shouldCache)
        // This lets 5xx responses go through the retry policy, where ZalvovanRetryPolicy decides
        // by status code whether to try again.
        request.setShouldRetryServerErrors(true)
        request.retryPolicy = retryPolicy

        // The content type is always set by an execute overload or by a Content-Type header before
        // this call.
        request.setBodyContentType(contentType, ENCODING)
        request.body = content

        // The body is logged as a UTF-8 string, whatever the content type.
        httpStart(content)
        ZalvovanRequestQueue.getInstance().add(request, requestQueueTag)
    }

    fun execute(jsonObject: JSONObject,
                listener: (Result, T?) -> Unit) {
        // The default applies only when no Content-Type header was added earlier.
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/json"
        }
        execute(url, method, jsonObject.toString().toByteArray(Charsets.UTF_8), listener)
    }

    fun execute(contents: ByteArray,
                listener: (Result, T?) -> Unit) {
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/octet-stream"
        }
        // Raw-byte bodies are queued at NORMAL priority, while every other overload uses the
        // IMMEDIATE default.
        execute(url, method, contents, listener, Request.Priority.NORMAL)
    }

    /**
     * HTTP 연결 함
     * Connect HTTP.
     */
    fun execute(listener: (Result, T?) -> Unit) {
        // An empty map leaves a GET URL unchanged and gives other methods an empty body.
        execute(emptyMap(), listener)
    }

    /**
     * HTTP 연결 함
     * Connect HTTP.
     */
    fun execute(params: Map<String, String>,
                listener: (Result, T?) -> Unit) {
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/x-www-form-urlencoded"
        }
        // The comparison is exact, so "get" is treated as a body method: its params are
        // form-encoded, then convertRequestMethod returns -1 and the listener gets a SERVICE
        // error.
        if (method == GET) {
            // GET params go into the query string and the body stays empty.
            execute(makeGetUrl(url, params), method, ByteArray(0), listener)
        } else {
            execute(url, method, encodeParameters(params), listener)
        }
    }

    private fun execute(
        url: String,
        method: String,
        content: ByteArray,
        listener: (Result, T?) -> Unit,
        priority: Request.Priority = Request.Priority.IMMEDIATE,
        shouldCache: Boolean = false) {

        // No request is queued and nothing is logged, and the listener gets the converter's result
        // for an empty array.
        if (TextUtils.isEmpty(url)) {
            listener(Result(Result.SERVICE, "url is null or empty"), converter(ByteArray(0)))
            return
        }

        val methodType = convertRequestMethod(method)
        if (methodType < 0) {
            val err = "wrong method :  $method"
            Log.e("NetworkHelper", err)
            listener(Result(Result.SERVICE, err), converter(ByteArray(0)))
            return
        }

        executeRequest(url,
                methodType,
                priority,
                shouldCache,
                ZalvovanRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier),
                content,
                listener)
    }

    private fun httpStart(params: ByteArray? = null) {
        startTime = System.nanoTime()

        if (!ignoreLog) {
            Log.HttpStart(hashCode(), method, url, headers, params?.let { String(it, Charsets.UTF_8) })
        }
    }

    private fun httpEndSuccess(responseData: String) {
        val stopTime = System.nanoTime()
        // Nanoseconds divided down to milliseconds: a difference of 250,000,000 ns gives 250 ms.
        latency = (stopTime - startTime) / 1000000
        Log.v(tag, "$url : ${latency}ms")

        if (!ignoreLog) {
            Log.HttpEndSuccess(hashCode(), method, url, responseData)
        }
    }

    /**
     * Latency is not computed on failure, so the latency field keeps the value from the last
     * success.
     */
    private fun httpEndFail(errMessage: String?){
        if (!ignoreLog) {
            Log.HttpEndFail(hashCode(), method, url, errMessage)
        }
    }

    /**
     * Matching is case-sensitive, and any string outside the eight constants returns -1.
     */
    private fun convertRequestMethod(method: String): Int {
        return when(method) {
            GET -> Request.Method.GET
            POST -> Request.Method.POST
            PUT -> Request.Method.PUT
            DELETE -> Request.Method.DELETE
            PATCH -> Request.Method.PATCH
            HEAD -> Request.Method.HEAD
            TRACE -> Request.Method.TRACE
            OPTIONS -> Request.Method.OPTIONS
            else -> -1
        }
    }

    // Method for GET
    private fun makeGetUrl(url: String?, parameters: Map<String, String>): String {
        val builder = Uri.parse(url).buildUpon()
        for ((key, value) in parameters) {
            builder.appendQueryParameter(key, value)
        }
        return builder.toString()
    }

    /**
     * Converts Map params into an application/x-www-form-urlencoded encoded string.
     */
    private fun encodeParameters(params: Map<String, String>): ByteArray {
        // An empty map gives an empty body.
        if (params.isEmpty()) {
            return ByteArray(0)
        }

        val uri = Uri.Builder().let {
            for ((key, value) in params) {
                // Empty keys are skipped, so a map holding only empty keys yields a null
                // encodedQuery and then an empty array.
                if (key.isEmpty()) {
                    continue
                }
                it.appendQueryParameter(key, value)
            }
            it.build()
        }
        // For example, {a: "1", b: "x y"} gives the bytes of "a=1&b=x%20y".
        return uri.encodedQuery?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
    }

    companion object {
        private const val ENCODING = "UTF-8"
        private const val tag = "NetworkHelper"

        /**
         * These constants are used only by executeBitmap.
         */
        const val IMAGE_MAX_RETRIES_DEFAULT = 2
        const val IMAGE_MAX_MULT_DEFAULT = 2f
        const val IMAGE_SHOULD_CACHE_DEFAULT = true

        @JvmStatic
        val CONVERTER_JSON_OBJECT = {  contentBytes: ByteArray ->
            try {
                JSONObject(String(contentBytes, Charsets.UTF_8))
            } catch (e: JSONException) {
                JSONObject()
            }
        }

        @JvmStatic
        val CONVERTER_STRING = { contentBytes: ByteArray -> String(contentBytes, Charsets.UTF_8) }
        @JvmStatic
        val CONVERTER_BYTE_ARRAY = { contentBytes: ByteArray -> contentBytes }

        const val GET = "GET"
        const val POST = "POST"
        const val PUT = "PUT"
        const val DELETE = "DELETE"
        const val HEAD = "HEAD"
        const val TRACE = "TRACE"
        const val OPTIONS = "OPTIONS"
        const val PATCH = "PATCH"
    }
}
