/*
 * The account as sign-in returns it; missing names read empty, flags false.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val firstName: String = "",
    val lastName: String = "",
    val displayName: String = "",
    val plan: String? = null,
    val emailVerified: Boolean = false,
)
