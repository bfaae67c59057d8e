package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/** Several numbers used together as one account line; [members] hold the numbers. */
@Serializable
data class LineGroup(
    val gid: Long,
    val display: String,
    val members: List<GroupMember>,
    val current: Boolean,
    val elsewhere: Boolean,
    val canText: Boolean,
    val note: String? = null,
    val planCode: String? = null,
    val state: LineState = LineState.ACTIVE,
)
