package com.torrerio.shared.model

import kotlinx.serialization.Serializable

/** The lines and line groups an account can choose between. */
@Serializable
data class LineChoices(
    val lines: List<Line>,
    val groups: List<LineGroup>,
)
