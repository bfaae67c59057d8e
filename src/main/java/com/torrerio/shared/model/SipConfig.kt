package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/**
 * What the SIP agent needs to register: credentials, the WebSocket address and the SIP [domain],
 * plus the account's group lines, group note, line state and minutes-back instant.
 */
@Serializable
data class SipConfig(
    val username: String,
    val password: String,
    val wssUrl: String,
    val domain: String,
    val lines: List<GroupMember> = emptyList(),
    val groupNote: String? = null,
    val state: MemberState = MemberState.STANDBY,
    val minutesBackAt: String? = null,
)
