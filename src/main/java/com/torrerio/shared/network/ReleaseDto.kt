package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * The newest published build for a platform. Builds below [minCode] must update; [size] is the
 * download's size in bytes when known.
 */
@Serializable
data class ReleaseDto(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val notesEn: String,
    val minCode: Int,
    val size: Long? = null,
)

/** `release` is null when nothing is published for the platform. */
@Serializable
data class LatestReleaseResponse(val release: ReleaseDto? = null)
