package com.torrerio.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whether a group member (or the account's line) can place calls right now. */
@Serializable
enum class MemberState {
    /**
     * STANDBY is SipConfig's state when the gateway leaves it out; unlisted words fail decoding.
     */
    @SerialName("standby") STANDBY,
    @SerialName("stored") STORED,
    @SerialName("expired") EXPIRED,
    @SerialName("suspended") SUSPENDED,
    @SerialName("minutes_out") MINUTES_OUT,
}
