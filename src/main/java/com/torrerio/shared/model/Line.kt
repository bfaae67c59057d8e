package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/**
 * One number the account may use. [current] is the line this session holds; [elsewhere] means
 * another device holds it.
 */
@Serializable
data class Line(
    val oid: Long,
    val e164: String,
    val display: String,
    val state: LineState,
    val current: Boolean,
    val elsewhere: Boolean,
    val canText: Boolean,
    val note: String? = null,
)
