/*
 * Holds one mismatch: a position, the expected string and an actual string that may be null.
 */
package com.draletec.sdk.services

data class ChainBreak(
    val position: Long,
    val expected: String,
    val actual: String?,
)
