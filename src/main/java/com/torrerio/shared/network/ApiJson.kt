package com.torrerio.shared.network

import kotlinx.serialization.json.Json

/** The JSON settings shared by the gateway client and the record cache; newer servers may add fields. */
internal val ApiJson = Json {
    ignoreUnknownKeys = true
    // Defaults are written too, so cached records keep every field.
    encodeDefaults = true
}
