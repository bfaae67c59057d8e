package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/** One group line's share of the usage. */
@Serializable
data class LineUsage(
    val oid: Long,
    val e164: String,
    val display: String,
    val note: String?,
    val usage: Usage,
)
