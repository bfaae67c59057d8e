/*
 * Every body goes through ApiJson, so unknown answer fields are skipped and default values are
 * still written out.
 */
package com.torrerio.shared.network

import com.torrerio.shared.model.Message
import kotlinx.serialization.Serializable

// The small request and answer bodies of the gateway calls.

@Serializable
data class LinesResponse(val lines: List<LineDto> = emptyList(), val groups: List<GroupDto> = emptyList())

/**
 * Null when the gateway remembers no line for the peer; LineRepository.lastLine passes that null
 * on.
 */
@Serializable
data class LastLineResponse(val oid: Long? = null)

@Serializable
data class GroupDefaultRequest(val oid: Long)

/** Texts with the last-known delivery state per text id. */
@Serializable
data class MessagesResponse(val messages: List<Message>, val statuses: Map<String, String> = emptyMap())

/**
 * The server's count of rows a read or delete touched, which the repositories return as their Int
 * result.
 */
@Serializable
data class CountResponse(val count: Int)

/**
 * A null line marks the peer's texts read on every line.
 */
@Serializable
data class MarkReadRequest(val peer: String, val line: String?)

@Serializable
data class DeleteMessagesRequest(val ids: List<String>)

@Serializable
data class DeleteConversationRequest(val peer: String, val line: String?, val upTo: String?, val shown: List<String>)

@Serializable
data class SendSmsRequest(val from: String, val to: String, val body: String)

/**
 * Used both to add and to update; adding always sends the default favorite = false.
 */
@Serializable
data class ContactRequest(val name: String, val number: String, val favorite: Boolean = false)

/**
 * The error shape send tries to read from a non-2xx answer; either field may be missing.
 */
@Serializable
internal data class ErrorBody(val code: String? = null, val message: String? = null)
