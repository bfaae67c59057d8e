package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/**
 * A number inside a line group. [isDefault] marks the member calls go out from when none is
 * picked; [minutesBackAt] is the ISO instant a MINUTES_OUT member gets minutes back.
 */
@Serializable
data class GroupMember(
    val oid: Long,
    val e164: String,
    val display: String,
    val note: String?,
    val state: MemberState,
    val isDefault: Boolean = false,
    val minutesBackAt: String? = null,
)
