/*
 * Pairs an intact flag with the list of ChainBreak mismatches found.
 */
package com.draletec.sdk.services

data class ChainValidationResult(
    val intact: Boolean,
    val breaks: List<ChainBreak>,
)
