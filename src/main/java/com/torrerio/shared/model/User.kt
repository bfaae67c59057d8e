package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/** The signed-in account, kept with the session token. */
@Serializable
data class User(
    val id: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val displayName: String,
    val plan: String?,
    val emailVerified: Boolean,
)
