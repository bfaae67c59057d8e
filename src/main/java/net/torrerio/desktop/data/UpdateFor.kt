package net.torrerio.desktop.data

import com.torrerio.shared.network.ReleaseDto

/**
 * Decides whether [latest] is a release this build can take. Non-null only when it is
 * newer than [build] and its download URL uses an accepted scheme; anything else
 * returns null.
 *
 * @param localTest when set, plain `http://` URLs are accepted as well as `https://`.
 */
fun updateFor(build: Int, latest: ReleaseDto?, localTest: Boolean = false): Update? {
    // A build code of zero or less never offers an update.
    if (latest == null || build <= 0 || latest.versionCode <= build) return null
    val url = latest.url.trim()
    // Checked after trimming, so leading spaces cannot hide the scheme.
    val trusted = url.startsWith("https://") || (localTest && url.startsWith("http://"))
    if (!trusted) return null
    return Update(
        code = latest.versionCode,
        name = latest.versionName.ifBlank { latest.versionCode.toString() },
        url = url,
        notes = latest.notes.trim(),
        notesEn = latest.notesEn.trim(),
        megabytes = latest.size?.takeIf { it > 0 }?.let {
            ((it + 524_288) / 1_048_576).toInt().coerceAtLeast(1)
        },
        required = build < latest.minCode,
    )
}
