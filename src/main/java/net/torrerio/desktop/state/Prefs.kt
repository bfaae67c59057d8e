/*
 * Keeps desktop preferences in a key-value Settings store, which must be assigned before any
 * property is touched. String properties pass through text and put, so a stored empty string reads
 * back as null and writing null or empty removes the key. The texting-rules flag is also cached in
 * Compose state, so composables that read it recompose when it changes; the other properties read
 * the store on every access.
 */
package net.torrerio.desktop.state

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.russhwolf.settings.Settings

internal object Prefs {
	/**
	 * Reading any property before this is assigned throws UninitializedPropertyAccessException.
	 */
	lateinit var settings: Settings

	// Blank stored values are treated as unset.
	private fun text(key: String): String? = settings.getStringOrNull(key)?.takeIf { it.isNotEmpty() }

	private fun put(key: String, value: String?) {
		if (value.isNullOrEmpty()) settings.remove(key) else settings.putString(key, value)
	}

	/**
	 * Blank or missing falls back to "torrerio".
	 */
	var ringtone: String
		get() = text("desk.ringtone") ?: "torrerio"
		set(v) = put("desk.ringtone", v)

	var microphone: String?
		get() = text("desk.audio.mic")
		set(v) = put("desk.audio.mic", v)

	var speaker: String?
		get() = text("desk.audio.speaker")
		set(v) = put("desk.audio.speaker", v)

	/**
	 * The first read copies the stored value into the cache, and later reads skip the store.
	 */
	var textingRulesAgreed: Boolean
		get() = agreed.value ?: settings.getBoolean("sms_rules_agreed_v1", false).also { agreed.value = it }
		set(v) {
			agreed.value = v
			settings.putBoolean("sms_rules_agreed_v1", v)
		}

	// Observable cache of the stored agreement flag; null until first read.
	private val agreed: MutableState<Boolean?> = mutableStateOf<Boolean?>(null)

	var saidStaysInTray: Boolean
		get() = settings.getBoolean("said_stays_in_tray", false)
		set(v) = settings.putBoolean("said_stays_in_tray", v)

	/**
	 * The pair is split across two keys, and unset keys read back as 0 to 0L.
	 */
	var updateLater: Pair<Int, Long>
		get() = settings.getInt("update_later_code", 0) to settings.getLong("update_later_at", 0L)
		set(v) {
			settings.putInt("update_later_code", v.first)
			settings.putLong("update_later_at", v.second)
		}

	var window: String?
		get() = text("desk.window")
		set(v) = put("desk.window", v)

	var maximized: Boolean
		get() = settings.getBoolean("desk.window.max", false)
		set(v) = settings.putBoolean("desk.window.max", v)
}
