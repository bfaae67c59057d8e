/*
 * A line as the gateway sends it; flags the gateway omits read as false, and toLine copies every
 * field.
 */
package com.torrerio.shared.network

import com.torrerio.shared.model.LineState
import kotlinx.serialization.Serializable

@Serializable
data class LineDto(
    val oid: Long,
    val e164: String,
    val display: String,
    val state: LineState,
    val current: Boolean = false,
    val elsewhere: Boolean = false,
    val canText: Boolean = false,
    val note: String? = null,
)
