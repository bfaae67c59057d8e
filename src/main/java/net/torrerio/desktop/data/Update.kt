package net.torrerio.desktop.data

/**
 * A release newer than this build, prepared for display. Created by [updateFor].
 *
 * @property code release version code.
 * @property name display version, or [code] when no version name was published.
 * @property url download URL.
 * @property notes release notes trimmed for display.
 * @property notesEn English release notes trimmed for display.
 * @property megabytes artefact size rounded to whole megabytes when known.
 * @property required whether the running build has fallen below the minimum supported code.
 */
data class Update(
    val code: Int,
    val name: String,
    val url: String,
    val notes: String,
    val notesEn: String,
    val megabytes: Int?,
    val required: Boolean,
)
