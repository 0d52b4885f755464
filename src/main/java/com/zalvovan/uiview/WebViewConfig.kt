/*
 * Holds optional settings for a web view screen, split into view settings (title bar, stroke
 * color, dim, buttons, controller bar, progress bar, immersive mode) and web settings (extra user
 * agent, user data), all left null until set. Settings are filled through chained setters, merged
 * from JSON with update, and copied by round-tripping through toJSONObject. Settings keyed to
 * session values can be queued with the byGMC2 methods and applied later by setByGMC2. build
 * freezes the result into a Value that swaps every unset field for a fixed default.
 */
package com.zalvovan.uiview

import android.graphics.Color
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject

class WebViewConfig {

    companion object {
        internal val TAG: String = WebViewConfig::class.java.name
    }

    /**
     * Maps the integer stored in JSON to a mode; valueOf returns null for a null or unknown
     * number, such as 3.
     */
    enum class ImmersiveMode(val value: Int) {
        NONE(0),
        USE(1),
        NOT_USE(2);

        companion object {
            fun valueOf(value: Int?): ImmersiveMode? {
                return when (value) {
                    NONE.value -> NONE
                    USE.value -> USE
                    NOT_USE.value -> NOT_USE
                    else -> null
                }
            }
        }
    }

    var useTitleBar: Boolean? = null
        private set

    /**
     * Layout stroke color; a value that Color.parseColor rejects is ignored.
     */
    var strokeColor: String? = null
        /**
         * Null or empty clears the field; an unparsable string such as "#GG0000" only logs, so the
         * previous color stays in place.
         */
        private set(strokeColor) {
            if (strokeColor == null || strokeColor.isEmpty()) {
                field = null
                return
            }

            try {
                Color.parseColor(strokeColor)
                field = strokeColor
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "strokeColor is incorrect : $strokeColor")
            }

        }

    var useDim: Boolean? = null
        private set

    var useFloatingBackButton: Boolean? = null
        private set

    var useControllerBar: Boolean? = null
        private set

    var controllerBarConfig: ControllerBarConfig? = null
        get() = if (useControllerBar == true) field else null
        private set

    var useProgressBar: Boolean? = null
        private set

    var useNotShowToday: Boolean? = null
        private set

    var useImmersiveSticky: ImmersiveMode? = null
        private set

    var extraUserAgent: String? = null
        get() = field
        private set

    /**
     * Always present and never null. Only addData and updateWebConfig add entries to it, and
     * neither removes any.
     */
    val userData: HashMap<String, String>

    fun useTitleBar(useTitleBar: Boolean?) = this.apply { this.useTitleBar = useTitleBar }

    fun strokeColor(strokeColor: String?) = this.apply { this.strokeColor = strokeColor }

    fun useDim(useDim: Boolean?) = this.apply { this.useDim = useDim }

    fun useFloatingBackButton(useFloatingBackButton: Boolean?) = this.apply { this.useFloatingBackButton = useFloatingBackButton }

    fun useControllerBar(useControllerBar: Boolean?) = this.apply { this.useControllerBar = useControllerBar }

    fun controllerBarConfig(controllerBarConfig: ControllerBarConfig?) = this.apply { this.controllerBarConfig = controllerBarConfig }

    fun useProgressBar(useProgressBar: Boolean?) = this.apply { this.useProgressBar = useProgressBar }

    fun useNotShowToday(useNotShowToday: Boolean?) = this.apply { this.useNotShowToday = useNotShowToday }

    fun useImmersiveSticky(useImmersiveSticky: ImmersiveMode?) = this.apply { this.useImmersiveSticky = useImmersiveSticky }

    /**
     * Appends with no separator: adding "A" and then "B" gives "AB". A null argument changes
     * nothing.
     */
    fun addUserAgent(extraUserAgent: String?) = this.apply {
        extraUserAgent?.run {
            if (this@apply.extraUserAgent == null) {
                this@apply.extraUserAgent = extraUserAgent
            } else {
                this@apply.extraUserAgent += extraUserAgent
            }
        }
    }

    fun addData(key: String, value: String) = this.apply { this.userData[key] = value }

    /**
     * Goes through the single-entry addData, so a key that already exists takes the new value.
     */
    fun addData(data: HashMap<String, String>) = this.apply {
        data.forEach {
            addData(it.key, it.value)
        }
    }

    /**
     * Queued by the byGMC2 methods and drained by setByGMC2. copy does not carry it over, because
     * copy goes through JSON.
     */
    private val setByGmc2RunnableList: ArrayList<Runnable>

    init {
        this.userData = HashMap()
        this.setByGmc2RunnableList = ArrayList()
    }

    /**
     * Goes through JSON, so the merge follows the same key-by-key rules as update(JSONObject).
     */
    internal fun update(config: WebViewConfig?) = this.apply { update(config?.toJSONObject()) }

    /**
     * Merges only the keys present in jsonObject. Absent keys keep their current values, and a
     * null jsonObject changes nothing.
     */
    fun update(jsonObject: JSONObject?) = this.apply {
        updateWebConfig(jsonObject)

        updateViewConfig(jsonObject)
    }

    internal fun updateViewConfig(config: WebViewConfig?) = this.apply { updateViewConfig(config?.toJSONObject()) }

    /**
     * A key that is present but has the wrong type, or is JSONObject.NULL, casts to null and
     * clears the setting. For example, "useDim": "yes" leaves useDim null. A
     * controllerBarConfiguration always replaces the bar config with a new one instead of merging
     * into it. useImmersiveSticky must arrive as an Int; any other number type gives null.
     */
    internal fun updateViewConfig(jsonObject: JSONObject?) = this.apply {
        jsonObject?.run {
            opt("useTitleBar")?.also { useTitleBar(it as? Boolean) }
            opt("strokeColor")?.also { strokeColor(it as? String) }
            opt("useDim")?.also { useDim(it as? Boolean) }
            opt("useFloatingBackButton")?.also { useFloatingBackButton(it as? Boolean) }
            opt("useControllerBar")?.also { useControllerBar(it as? Boolean) }
            opt("controllerBarConfiguration")?.also { controllerBarConfig(ControllerBarConfig().update(it as? JSONObject)) }
            opt("useProgressBar")?.also { useProgressBar(it as? Boolean) }
            opt("useNotShowToday")?.also { useNotShowToday(it as? Boolean) }
            opt("useImmersiveSticky")?.also { useImmersiveSticky(ImmersiveMode.valueOf(it as? Int))}
        }
    }

    /**
     * True once any view field other than controllerBarConfig holds a non-null value.
     */
    internal fun isSetViewConfig() = useTitleBar != null
            || strokeColor != null
            || useDim != null
            || useFloatingBackButton != null
            || useControllerBar != null
            || useProgressBar != null
            || useNotShowToday != null
            || useImmersiveSticky != null

    internal fun updateWebConfig(config: WebViewConfig?) = this.apply { updateWebConfig(config?.toJSONObject()) }

    /**
     * extraUserAgent is replaced here, not appended as in addUserAgent. userData entries are
     * merged in, and each value is read with optString, so a number such as 5 is stored as "5".
     */
    internal fun updateWebConfig(jsonObject: JSONObject?) = this.apply {
        jsonObject?.run {
            opt("extraUserAgent")?.also { extraUserAgent = it as? String }
            (opt("userData") as? JSONObject)?.also { userData ->
                userData.keys().forEach { userDataKey ->
                    this@apply.userData[userDataKey] = userData.optString(userDataKey)
                }
            }
        }
    }

    /**
     * True if a user agent has been set or userData holds at least one entry.
     */
    internal fun isSetWebConfig() = extraUserAgent != null || userData.isNotEmpty()

    /**
     * org.json drops a key whose value is null, so unset fields are left out and update on the
     * output leaves them unset. This is what lets copy keep nulls as nulls.
     */
    fun toJSONObject() = JSONObject()
        .apply {
            try {
                put("useTitleBar", useTitleBar)
                put("strokeColor", strokeColor)
                put("useDim", useDim)
                put("useFloatingBackButton", useFloatingBackButton)
                put("useControllerBar", useControllerBar)
                put("controllerBarConfiguration", controllerBarConfig?.toJSONObject())
                put("useProgressBar", useProgressBar)
                put("useNotShowToday", useNotShowToday)
                put("useImmersiveSticky", useImmersiveSticky?.value)
                put("extraUserAgent", extraUserAgent)
                // Writes a snapshot of the current map entries.
                put("userData", JSONObject(userData as Map<*, *>))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    override fun toString() = toJSONObject().toString()

    /**
     * Defers the session lookup: getUrl runs only when setByGMC2 executes the runnable, and the
     * callback then receives the value or null.
     */
    fun byGMC2(gmc2Key: String, setConfigByGmc2Value: (WebViewConfig, String?) -> Unit) = apply {
        val gmc2SaveRunnable = Runnable {
                // The runnable uses this instance, not any copy made before setByGMC2 runs.
                val gmc2Value = SessionImpl.getInstance().getUrl(gmc2Key)
                setConfigByGmc2Value(this, gmc2Value)
        }

        setByGmc2RunnableList.add(gmc2SaveRunnable)
    }

    /**
     * Unlike byGMC2, this reads the session value now. It queues the callback only for a
     * case-insensitive "true" or "false", so "TRUE" queues true while "yes", null or "" queue
     * nothing.
     */
    fun byGMC2Boolean(gmc2Key: String, setConfigByGmc2Boolean: (WebViewConfig, Boolean?) -> Unit) = apply {
        val gmc2Value = SessionImpl.getInstance().getUrl(gmc2Key)
        if (gmc2Value.isNullOrEmpty()) return@apply

        val gmc2Boolean =  when {
            gmc2Value.equals("true", true) -> true
            gmc2Value.equals("false", true) -> false
            else -> null
        }

        gmc2Boolean?.let {
            val gmc2SaveRunnable = Runnable {
                setConfigByGmc2Boolean(this, it)
            }
            setByGmc2RunnableList.add(gmc2SaveRunnable)
        }
    }

    fun byGMC2StrokeColor(strokeColorKey: String) = byGMC2(strokeColorKey, WebViewConfigByGMC2StrokeColorClosure)

    fun byGMC2StrokeColor() = byGMC2StrokeColor("strokeColor")

    /**
     * Returns a separate instance with its own userData map. Queued byGMC2 runnables are not
     * carried over.
     */
    fun copy() = WebViewConfig().update(this.toJSONObject())

    /**
     * Runs the queued setters in the order they were added and then empties the queue, so a second
     * call does nothing until more are queued.
     */
    internal fun setByGMC2() {
        setByGmc2RunnableList.forEach { runnable -> runnable.run() }
        setByGmc2RunnableList.clear()
    }

    /**
     * Holds optional on/off flags for the five controller bar buttons. Null means unset.
     */
    class ControllerBarConfig {
        var useBack: Boolean? = null
            private set
        var useForward: Boolean? = null
            private set
        var useRefresh: Boolean? = null
            private set
        var useBrowser: Boolean? = null
            private set
        var useShare: Boolean? = null
            private set

        fun useBack(enabled: Boolean?) = this.apply { this.useBack = enabled }
        fun useForward(enabled: Boolean?) = this.apply { this.useForward = enabled }
        fun useRefresh(enabled: Boolean?) = this.apply { this.useRefresh = enabled }
        fun useBrowser(enabled: Boolean?) = this.apply { this.useBrowser = enabled }
        fun useShare(enabled: Boolean?) = this.apply { this.useShare = enabled }

        /**
         * Same merge rules as the outer updateViewConfig: absent keys are kept, and a key with a
         * non-boolean value clears its flag.
         */
        fun update(jsonObject: JSONObject?) = this.apply {
            jsonObject?.run {
                opt("useBack")?.also { useBack(it as? Boolean) }
                opt("useForward")?.also { useForward(it as? Boolean) }
                opt("useRefresh")?.also { useRefresh(it as? Boolean) }
                opt("useBrowser")?.also { useBrowser(it as? Boolean) }
                opt("useShare")?.also { useShare(it as? Boolean) }
            }
        }

        fun toJSONObject() = JSONObject()
            .apply {
                try {
                    put("useBack", useBack)
                    put("useForward", useForward)
                    put("useRefresh", useRefresh)
                    put("useBrowser", useBrowser)
                    put("useShare", useShare)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        fun copy() = ControllerBarConfig().update(this.toJSONObject())

        internal fun build(): Value = Value(this)

        override fun toString() = toJSONObject().toString()

        /**
         * Resolved button flags, where any flag left null in the config becomes true.
         */
        class Value(config: ControllerBarConfig) {

            var useBack = true
                private set
            var useForward = true
                private set
            var useRefresh = true
                private set
            var useBrowser = true
                private set
            var useShare = true
                private set

            // Taken when the Value is created, so later changes to the config do not show in
            // toString.
            private val jsonString = config.toString()

            init{
                config.useBack?.run { useBack = this }
                config.useForward?.run { useForward = this }
                config.useRefresh?.run { useRefresh = this }
                config.useBrowser?.run { useBrowser = this }
                config.useShare?.run { useShare = this }
            }

            override fun toString() = jsonString
        }
    }

    /**
     * Each build creates a new Value and writes its JSON to the debug log.
     */
    internal fun build(): Value = Value(this).also { Log.d(TAG, it.toString()) }

    /**
     * Resolved settings handed to the view. Each null field of the config falls back to the
     * default set below: title bar and progress bar on, the other switches off, immersive mode
     * NONE, and the stroke color DEFAULT_STROKE_COLOR.
     */
    class Value(config: WebViewConfig) {

        companion object {
            private val TAG = Value::class.java.name
            const val DEFAULT_STROKE_COLOR = "#FFCC00"
        }

        var useTitleBar = true
            private set
        var strokeColor = DEFAULT_STROKE_COLOR
            get() = if (field.isEmpty()) DEFAULT_STROKE_COLOR else field
            private set
        /**
         * Defaults to all buttons enabled. This default also holds whenever useControllerBar is
         * not true, because the config's getter then returns null.
         */
        var controllerBarConfig = ControllerBarConfig().build()
            private set
        var useProgressBar = true
            private set
        var userData: HashMap<String, String>
            private set
        var useDim = false
            private set
        var useFloatingBackButton = false
            private set
        var useControllerBar = false
            private set
        var useNotShowToday = false
            private set
        var useImmersiveSticky = ImmersiveMode.NONE
            private set
        var extraUserAgent: String? = null
            private set
        private val jsonString: String = config.toString()

        init {
            config.useTitleBar?.run { useTitleBar = this }
            config.strokeColor?.run { strokeColor = this }
            config.useDim?.run { useDim = this }
            config.useFloatingBackButton?.run { useFloatingBackButton = this }
            config.useControllerBar?.run { useControllerBar = this }
            config.controllerBarConfig?.run { controllerBarConfig = this.build() }
            config.useProgressBar?.run { useProgressBar = this }
            config.useNotShowToday?.run { useNotShowToday = this }
            config.useImmersiveSticky?.run { useImmersiveSticky = this }
            config.extraUserAgent?.run { extraUserAgent = this }
            // Shares the config's map rather than copying it, so later addData calls on the config
            // are visible here.
            userData = config.userData
        }

        /**
         * Returns the JSON taken at construction, not the current field values.
         */
        override fun toString() = jsonString
    }
}
