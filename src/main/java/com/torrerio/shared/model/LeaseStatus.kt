package com.torrerio.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The lease of one of the account's numbers; it follows the line's life cycle. */
@Serializable
enum class LeaseStatus {
    /**
     * A word not listed here fails decoding of the whole answer.
     */
    @SerialName("active") ACTIVE,
    @SerialName("stored") STORED,
    @SerialName("expired") EXPIRED,
    @SerialName("suspended") SUSPENDED,
}
