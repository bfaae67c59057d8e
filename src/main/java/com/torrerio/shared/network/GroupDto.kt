package com.torrerio.shared.network

import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.LineState
import kotlinx.serialization.Serializable

/** A line group as the gateway sends it; [plan] is the group's plan code. */
@Serializable
data class GroupDto(
    val gid: Long,
    val display: String,
    val members: List<GroupMember>,
    val note: String? = null,
    val plan: String? = null,
    val state: LineState = LineState.ACTIVE,
    val current: Boolean = false,
    val elsewhere: Boolean = false,
    val canText: Boolean = false,
)
