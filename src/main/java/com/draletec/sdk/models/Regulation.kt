package com.draletec.sdk.models

import kotlinx.serialization.SerialName

/** Regulation label attached to a consent record. */
enum class Regulation {
    /**
     * Explicit serial names keep wire values stable if constants are renamed.
     */
    @SerialName("DPDPA")
    DPDPA,

    @SerialName("GDPR")
    GDPR,

    @SerialName("CCPA")
    CCPA,
}
