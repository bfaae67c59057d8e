package com.torrerio.shared.repository

import com.torrerio.shared.model.User

/** Where the session token and its user live between runs. */
interface TokenStore {
    fun token(): String?
    fun save(token: String, user: User)
    fun clear()
    fun currentUser(): User?
}
