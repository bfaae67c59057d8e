package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * The sign-in answer. A refused sign-in has `success = false` and a [code]. [lines] is sent when the
 * account must still choose; [currentLine]/[currentGroup] name the line or group the server chose.
 */
@Serializable
data class LoginResponse(
    val success: Boolean,
    val token: String? = null,
    val user: UserDto? = null,
    val code: String? = null,
    val lines: List<LineDto>? = null,
    val groups: List<GroupDto>? = null,
    val currentLine: Long? = null,
    val currentGroup: Long? = null,
)
