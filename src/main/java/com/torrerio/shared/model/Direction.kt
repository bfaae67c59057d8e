package com.torrerio.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which way a call or text went, seen from the account. */
@Serializable
enum class Direction {
    /**
     * The wire form is the serial name, so renaming a constant changes nothing sent.
     */
    @SerialName("inbound") INBOUND,
    @SerialName("outbound") OUTBOUND,
}
