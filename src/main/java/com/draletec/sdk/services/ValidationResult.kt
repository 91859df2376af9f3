/*
 * Either Valid, or Invalid holding the expected and actual values.
 */
package com.draletec.sdk.services

public sealed class ValidationResult {
    public object Valid : ValidationResult()
    public data class Invalid(val expected: String, val got: String) : ValidationResult()
}
