/*
 * A value type that carries a birth date string, an age and a child flag.
 */
package com.zalvovan.uiview

data class AgeGateResult(
    val birthDate: String,
    val age: Int,
    val isChild: Boolean
)
