package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/** One text; [sentAt] is an ISO-8601 instant, [lineId] the line it went through. */
@Serializable
data class Message(
    val id: String,
    val lineId: String?,
    val direction: Direction,
    val fromNumber: String,
    val toNumber: String,
    val body: String,
    val sentAt: String,
    val read: Boolean,
)
