/*
 * Exposes the kit name and version that a log context carries.
 */
package com.zalvovan.logger

interface LogContextInterface {
    fun kitName(): String
    fun kitVersion(): String
}
