package com.zalvovan.logger

/**
 * 로그 수준. 선언 순서대로 높아지며 >= 로 비교.
 */
enum class LogLevel {
    Verbose, Debug, Info, Warning, Error;

    val value: Int
        get() = ordinal
}
