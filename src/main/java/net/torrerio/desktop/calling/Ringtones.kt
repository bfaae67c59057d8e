package net.torrerio.desktop.calling

import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.torrerio.desktop.Log
import net.torrerio.desktop.state.Prefs

/**
 * The TorreRio ringtones, loaded from the bundled WAVs.
 *
 * Each tone plays into a clip on the audio output, never the microphone line.
 */
object Ringtones {
    data class Tone(val id: String, val nameKey: String, val descKey: String)

    val all: List<Tone> = listOf(
        Tone("torrerio",   "ring_torrerio",   "ring_torrerio_desc"),
        Tone("chime",   "ring_chime",   "ring_chime_desc"),
        Tone("classic", "ring_classic", "ring_classic_desc"),
        Tone("soft",    "ring_soft",    "ring_soft_desc"),
    )

    /**
     * Falls back to the first tone when the stored preference matches no id.
     */
    val chosen: Tone get() = all.firstOrNull { it.id == Prefs.ringtone } ?: all.first()

    /** Which tone is being previewed, if any. */
    private val _previewing = MutableStateFlow<String?>(null)
    val previewing: StateFlow<String?> = _previewing

    private var clip: Clip? = null
    /** True while the ring itself is sounding — a preview never interrupts it. */
    private var ringing = false

    private fun open(id: String): Clip? {
        return runCatching {
            // A missing resource yields null, and any open failure is swallowed, so callers only
            // see null.
            val stream = Ringtones::class.java.getResourceAsStream("/ringtones/ring_$id.wav")
                ?: return null
            clipOf(stream)
        }.getOrNull()
    }

    /** Sound the ring, looping until [stopRinging]. */
    @Synchronized
    fun ring() {
        // Closes any preview first, so only one clip is ever open.
        silence()
        ringing = true
        val c = open(chosen.id)
        c?.loop(Clip.LOOP_CONTINUOUSLY)
        clip = c
        Log.i("TorreRioRing", "ringing with ${chosen.id}" +
                if (c == null) " (the tone could not be opened)" else if (QUIET) " (quiet)" else "")
    }

    @Synchronized
    fun stopRinging() {
        // Without this guard, stopping the ring would also cut off a preview that is playing.
        if (ringing) silence()
    }

    /** Play a tone once. */
    @Synchronized
    fun preview(id: String) {
        // Previewing the tone that is already playing stops it.
        val again = _previewing.value == id
        // A ring in progress always wins: a preview request is ignored rather than cutting the
        // ring off.
        if (ringing) return
        silence()
        // The check was taken before silence() cleared the previewing id, so asking for the same
        // tone again only stops it.
        if (again) return

        val c = open(id) ?: return
        clip = c
        _previewing.value = id
        c.addLineListener { event ->
            if (event.type == LineEvent.Type.STOP) {
                // The listener runs on the audio thread, so it takes the same lock as the public
                // methods before touching clip.
                synchronized(this) {
                    // Only stand down for the clip that is actually ending — another preview may have
                    // started since.
                    if (clip === c) silence()
                }
            }
        }
        c.start()
    }

    @Synchronized
    fun stopPreview() {
        // A preview stop is ignored while ringing so it cannot silence the real ring.
        if (!ringing) silence()
    }

    private fun silence() {
        clip?.let { c ->
            runCatching { c.stop() }
            runCatching { c.close() }
        }
        clip = null
        // Every stop path clears both flags, leaving no stale ringing or previewing state.
        ringing = false
        _previewing.value = null
    }
}
