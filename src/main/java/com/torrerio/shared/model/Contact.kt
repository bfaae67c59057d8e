/*
 * One address-book entry; a missing favorite flag reads as false.
 */
package com.torrerio.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class Contact(
    val id: String,
    val name: String,
    val number: String,
    val favorite: Boolean = false,
)
