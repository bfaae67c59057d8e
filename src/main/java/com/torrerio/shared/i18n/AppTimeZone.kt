package com.torrerio.shared.i18n

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The time zone the app shows times in: a picked zone id, or null to follow the computer's. */
object AppTimeZone {
    private const val KEY = "desk.tz"

    private val zone = MutableStateFlow<String?>(null)
    val picked: StateFlow<String?> = zone

    /**
     * Null until init; a pick made before then shows at once but is not saved.
     */
    private var settings: Settings? = null

    /** Brings back the zone picked in Settings; called once at start, before the first window. */
    fun init(settings: Settings) {
        this.settings = settings
        // A missing key gives null, which follows the computer's zone.
        zone.value = settings.getStringOrNull(KEY)
    }

    /** Shows times in the zone [id] (an IANA id such as "America/Chicago") from now on. */
    fun pick(id: String) {
        zone.value = id
        settings?.putString(KEY, id)
    }

    /** Back to the computer's own zone. */
    fun followPhone() {
        zone.value = null
        settings?.remove(KEY)
    }
}
