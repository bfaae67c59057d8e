package net.torrerio.desktop.calling

import com.torrerio.shared.i18n.Strings
import java.io.ByteArrayInputStream
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.Toast

// Single-voice voicemail playback: we pull the raw audio bytes from the backend and decode them
// in-memory into a clip. Starting a clip stops the previous one; the playing id is observable so
// rows can flip play/stop.
object VoicemailPlayer {
    private val _playing = MutableStateFlow<String?>(null)
    val playing: StateFlow<String?> = _playing
    private var clip: Clip? = null

    fun toggle(store: Store, id: String) {
        // Read before stop(), because stop() clears the playing id and the check below would then
        // never match.
        val wasThis = _playing.value == id
        stop()
        if (wasThis) return              // second tap on the playing row just stops it
        // Set before the download so a later toggle or stop can supersede this request by changing
        // the id.
        _playing.value = id
        store.voicemailHeard(id)
        scope.launch {
            val bytes = store.backend.voicemailAudio(id)
            if (_playing.value != id) return@launch   // superseded while we downloaded
            // A null body or a decode failure both yield null, so either one ends in the failure
            // toast.
            val c = runCatching {
                bytes?.let { clipOf(ByteArrayInputStream(it)) }
            }.getOrNull()
            if (c == null) {
                _playing.value = null
                Toast.show(Strings.t("lite_vm_failed"))
                return@launch
            }
            // Holds the same lock as stop() so a stop cannot land between the superseded check and
            // storing the clip. A clip already stored means an earlier download of this id won
            // (stop, then play again while it was pending), so this one is dropped.
            synchronized(this@VoicemailPlayer) {
                if (_playing.value != id || clip != null) { c.close(); return@launch }
                clip = c
                c.addLineListener { e ->
                    if (e.type == LineEvent.Type.STOP) synchronized(this@VoicemailPlayer) { if (clip === c) stop() }
                }
                c.start()
            }
        }
    }

    /**
     * SupervisorJob keeps one failed download from cancelling the scope for later playbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Synchronized
    fun stop() {
        clip?.let { runCatching { it.stop() }; runCatching { it.close() } }
        clip = null
        _playing.value = null
    }
}
