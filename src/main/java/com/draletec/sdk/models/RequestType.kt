/*
 * Lists the kinds of rights request; each entry reads and writes, through kotlinx.serialization,
 * as the lowercase name in its SerialName.
 */
package com.draletec.sdk.models

import kotlinx.serialization.SerialName

enum class RequestType {
    @SerialName("access")        ACCESS,
    @SerialName("correction")    CORRECTION,
    @SerialName("erasure")       ERASURE,
    @SerialName("portability")   PORTABILITY,
    @SerialName("objection")     OBJECTION,
    @SerialName("withdrawal")    WITHDRAWAL,
    @SerialName("nomination")    NOMINATION
}
