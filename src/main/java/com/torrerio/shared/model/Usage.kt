package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/**
 * Minutes and texts used in the current period; a null allowance is unlimited. [resetsOn] is the
 * ISO date the period starts over. A group account also reports each line in [perLine].
 */
@Serializable
data class Usage(
    val minutesUsed: Int,
    val minutesIncluded: Int?,
    val textsUsed: Int,
    val textsIncluded: Int?,
    val resetsOn: String,
    val minutesUnlimited: Boolean = false,
    val textsUnlimited: Boolean = false,
    val perLine: List<LineUsage> = emptyList(),
)
