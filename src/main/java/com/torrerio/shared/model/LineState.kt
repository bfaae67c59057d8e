package com.torrerio.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a line stands with the gateway; only ACTIVE lines can be chosen for calling. */
@Serializable
enum class LineState {
    /**
     * ignoreUnknownKeys covers only keys; an unlisted state word still fails decoding.
     */
    @SerialName("active") ACTIVE,
    @SerialName("stored") STORED,
    @SerialName("expired") EXPIRED,
    @SerialName("suspended") SUSPENDED,
}
