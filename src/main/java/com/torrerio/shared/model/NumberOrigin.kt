package com.torrerio.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a number came to the account: picked by the user or handed out by the gateway. */
@Serializable
enum class NumberOrigin {
    /**
     * Any other origin word fails decoding of the whole numbers list.
     */
    @SerialName("selected") SELECTED,
    @SerialName("assigned") ASSIGNED,
}
