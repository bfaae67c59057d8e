package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/**
 * One call in the history. [status] is the gateway's word ("completed", "missed", "no_answer");
 * [at] is an ISO instant; [lineNumber] is our number the call used.
 */
@Serializable
data class CallLogEntry(
    val id: String,
    val direction: Direction,
    val peerNumber: String,
    val status: String,
    val durationSec: Int,
    val at: String,
    val voicemailId: String?,
    val voicemailSec: Int,
    val voicemailRead: Boolean,
    val lineNumber: String?,
)
