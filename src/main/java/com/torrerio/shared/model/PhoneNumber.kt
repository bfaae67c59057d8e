package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/** A number leased to the account. */
@Serializable
data class PhoneNumber(
    val id: String,
    val e164: String,
    val display: String,
    val areaCode: String,
    val status: LeaseStatus,
    val origin: NumberOrigin,
    val plan: String,
)
