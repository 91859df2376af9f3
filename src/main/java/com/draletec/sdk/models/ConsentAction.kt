/*
 * Lists four consent choices, each written by kotlinx.serialization as its lowercase snake_case
 * name.
 */
package com.draletec.sdk.models

import kotlinx.serialization.SerialName

enum class ConsentAction {
    @SerialName("accept_all") ACCEPT_ALL,
    @SerialName("reject_all") REJECT_ALL,
    @SerialName("custom") CUSTOM,
    @SerialName("dismiss") DISMISS
}
