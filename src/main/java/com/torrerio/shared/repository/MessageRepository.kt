package com.torrerio.shared.repository

import com.torrerio.shared.model.Message
import com.torrerio.shared.network.DeleteConversationRequest
import com.torrerio.shared.network.DeleteMessagesRequest
import com.torrerio.shared.network.MarkReadRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Texts of all the account's lines. The Int results are the server's count of rows touched. */
class MessageRepository(private val api: TorreRioApi, private val records: RecordCache) {

    /**
     * Null when nothing was kept; the delivery states are read separately through
     * cachedStatuses().
     */
    fun cached(): List<Message>? = records.read(TEXTS, TEXT_LIST)

    /** Fetches at most [limit] texts and keeps them with their delivery states. */
    suspend fun messages(limit: Int): Result<List<Message>> = runCatching { api.messages(limit) }
        .onSuccess {
            // Both records come from the same answer, so the kept states belong to the kept texts.
            records.write(TEXTS, TEXT_LIST, it.messages)
            records.write(STATUSES, STATUS_MAP, it.statuses)
        }
        .map { it.messages }

    /**
     * Empty, not null, when nothing is kept; the keys are text ids.
     */
    fun cachedStatuses(): Map<String, String> = records.read(STATUSES, STATUS_MAP).orEmpty()

    /**
     * Not cached; each call goes to the server.
     */
    suspend fun peek(): Result<TextsPeek> = runCatching { api.peek() }

    /** [line] is our number the conversation runs on; null marks it read on every line. */
    suspend fun markRead(peer: String, line: String?): Result<Int> =
        runCatching { api.markRead(MarkReadRequest(peer, line)).count }

    /**
     * Deletes on the server only; the kept texts still hold these ids until the next messages()
     * call.
     */
    suspend fun delete(ids: List<String>): Result<Int> =
        runCatching { api.deleteMessages(DeleteMessagesRequest(ids)).count }

    /** Deletes the conversation up to the text [upTo] (all of it when null), plus the [shown] ids. */
    suspend fun deleteConversation(peer: String, line: String?, upTo: String?, shown: List<String>): Result<Int> =
        runCatching { api.deleteConversation(DeleteConversationRequest(peer, line, upTo, shown)).count }

    private companion object {
        const val TEXTS = "texts"
        const val STATUSES = "text_statuses"
        val TEXT_LIST = ListSerializer(Message.serializer())
        val STATUS_MAP = MapSerializer(String.serializer(), String.serializer())
    }
}
