/*
 * Builds the label map for one kit: init copies the optional params and adds kit name and version
 * labels, make returns a copy of that map, and toString renders it as JSON.
 */
package com.zalvovan.logger

import org.json.JSONObject

class LogContext(
    private val kitName: String,
    private val kitVersion: String,
    private val params: HashMap<String, Any>?
) : LogContextInterface {
    val p: HashMap<String, Any>

    init {
        val map = params?.toMutableMap() ?: HashMap()
        // An existing label wins, so params already holding labels.kit keep their value and
        // kitName only fills a missing key.
        map[LogConst.CONTEXT_KIT] = map[LogConst.CONTEXT_KIT] ?: kitName
        map[LogConst.CONTEXT_KITVERSION] = map[LogConst.CONTEXT_KITVERSION] ?: kitVersion
        p = HashMap(map)
    }

    constructor(kitName: String, kitVersion: String) : this(
        kitName,
        kitVersion,
        HashMap<String, Any>()
    ) {
        p[LogConst.CONTEXT_KIT] = kitName
        p[LogConst.CONTEXT_KITVERSION] = kitVersion
    }

    override fun kitName(): String {
        return kitName
    }

    override fun kitVersion(): String {
        return kitVersion
    }

    fun make(): Map<String, Any> {
        return p.toMutableMap()
    }

    override fun toString(): String {
        return JSONObject(p).toString()
    }
}
