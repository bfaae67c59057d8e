/*
 * The sign-in body that TorreRioApi.login sends without a Bearer token.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val account: String,
    val password: String,
    val deviceName: String,
    val platform: String,
)
