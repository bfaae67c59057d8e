package com.torrerio.shared.repository

import kotlinx.serialization.Serializable

/** A cheap look at the texts: unread inbound count and the newest text's id (null with no texts). */
@Serializable
data class TextsPeek(val unread: Int, val latestId: String?)
