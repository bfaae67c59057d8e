/*
 * Wraps the gateway's contact calls in Result, so failures come back as values rather than throws.
 * Only a successful list fetch refreshes the kept copy; add, update and delete leave it stale
 * until the next list().
 */
package com.torrerio.shared.repository

import com.torrerio.shared.model.Contact
import com.torrerio.shared.network.ContactRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache
import kotlinx.serialization.builtins.ListSerializer

class ContactsRepository(private val api: TorreRioApi, private val records: RecordCache) {

    fun cachedList(): List<Contact>? = records.read(CONTACTS, LIST)

    /**
     * The cache is written only on success, so after a failed fetch cachedList still returns the
     * last good list.
     */
    suspend fun list(): Result<List<Contact>> = runCatching { api.contacts() }
        .onSuccess { records.write(CONTACTS, LIST, it) }

    /**
     * A new contact is never a favorite; only update sets the flag.
     */
    suspend fun add(name: String, number: String): Result<Unit> =
        runCatching { api.addContact(ContactRequest(name, number)) }

    suspend fun update(id: String, name: String, number: String, favorite: Boolean): Result<Unit> =
        runCatching { api.updateContact(id, ContactRequest(name, number, favorite)) }

    suspend fun delete(id: String): Result<Unit> = runCatching { api.deleteContact(id) }

    private companion object {
        const val CONTACTS = "contacts"
        val LIST = ListSerializer(Contact.serializer())
    }
}
