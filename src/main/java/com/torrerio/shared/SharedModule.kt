/*
 * Registers one shared instance each of the gateway client, the record cache and the repositories
 * with Koin. Every get() is filled by type, so all repositories share one client and one cache.
 */
package com.torrerio.shared

import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.ContactsRepository
import com.torrerio.shared.repository.LineRepository
import com.torrerio.shared.repository.MessageRepository
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.SipRepository
import com.torrerio.shared.repository.SmsRepository
import com.torrerio.shared.repository.VoiceRepository
import org.koin.core.module.Module
import org.koin.dsl.module

/** The gateway client, the record cache and the repositories. The app provides `Settings` and `TokenStore`. */
val sharedModule: Module = module {
    // The client reads its Bearer token from the app's TokenStore, so the app's module must
    // register that store alongside this one.
    single { TorreRioApi(get()) }
    single { RecordCache(get()) }
    // This is the only repository given the TokenStore as well, because signing out clears both
    // the token and the cache.
    single { AuthRepository(get(), get(), get()) }
    single { LineRepository(get(), get()) }
    single { NumberRepository(get(), get()) }
    single { MessageRepository(get(), get()) }
    single { SmsRepository(get(), get()) }
    single { ContactsRepository(get(), get()) }
    single { VoiceRepository(get(), get()) }
    single { SipRepository(get()) }
}
