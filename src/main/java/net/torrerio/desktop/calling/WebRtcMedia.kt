package net.torrerio.desktop.calling

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.PortAllocatorConfig
import dev.onvoid.webrtc.RTCBundlePolicy
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtcpMuxPolicy
import dev.onvoid.webrtc.RTCRtpSender
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.RTCStatsType
import dev.onvoid.webrtc.logging.Logging
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDevice
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSink
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import net.torrerio.desktop.Env
import net.torrerio.desktop.Log
import net.torrerio.desktop.state.Prefs
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.ScheduledExecutorService
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Audio-only WebRTC calls: device lists, device selection and one [Session]
 * per call.
 */
class WebRtcMedia {

    /**
     * Both dev switches take effect only in local-only builds, whatever the system properties say.
     */
    private val quiet = Env.localOnly && System.getProperty("torrerio.dev.quiet") == "true"
    private val deaf = Env.localOnly && System.getProperty("torrerio.dev.deaf") == "true"

    /** The device module behind [factory]; set when the factory is built. */
    private var module: AudioDeviceModuleBase? = null

    /** Built on first use; in quiet mode on a headless device module. */
    private val factory: PeerConnectionFactory by lazy {
        // The WebRTC log sink is optional, and a failure to add it never stops the factory from
        // being built.
        if (Env.localOnly && System.getProperty("torrerio.dev.webrtcLog") == "true") {
            runCatching {
                Logging.addLogSink(Logging.Severity.INFO) { _, msg ->
                    Log.d("WebRTC", msg.trim())
                }
            }
        }
        // quiet → a device module without audio hardware.
        val adm = if (quiet) HeadlessAudioDeviceModule() else AudioDeviceModule()
        module = adm
        PeerConnectionFactory(adm)
    }

    /** Names of this machine's capture devices; empty if they can't be listed. */
    fun microphones(): List<String> =
        runCatching { MediaDevices.getAudioCaptureDevices().map { it.name }.distinct() }
            .getOrDefault(emptyList())

    fun speakers(): List<String> =
        runCatching { MediaDevices.getAudioRenderDevices().map { it.name }.distinct() }
            .getOrDefault(emptyList())

    /**
     * True when this machine shows no capture device. Always false in quiet
     * mode, or when the devices can't be listed.
     */
    fun microphoneMissing(): Boolean =
        !quiet && runCatching { MediaDevices.getAudioCaptureDevices().isEmpty() }.getOrDefault(false)

    fun session(onState: (RTCPeerConnectionState) -> Unit): Session {
        // Forces the lazy factory to be built, which also sets module before useChosenDevices
        // reads it.
        val f = factory
        // A quiet session sends a generated tone, so there are no devices to select.
        if (!quiet) useChosenDevices()
        return Session(f, quiet, deaf, onState, module)
    }

    /**
     * Selects the saved microphone and speaker on the device module, falling
     * back to the system defaults. Failures are logged, never thrown.
     */
    private fun useChosenDevices() {
        // The module is set while the factory is built; session() reads the factory first, so it
        // is not null here.
        val adm = module ?: return
        runCatching {
            pick(Prefs.microphone, adm::getRecordingDevices) {
                MediaDevices.getDefaultAudioCaptureDevice()
            }?.let { adm.setRecordingDevice(it); Log.i(TAG, "microphone: ${it.name}") }
        }.onFailure { Log.w(TAG, "microphone not set", it) }
        runCatching {
            pick(Prefs.speaker, adm::getPlayoutDevices) {
                MediaDevices.getDefaultAudioRenderDevice()
            }?.let { adm.setPlayoutDevice(it); Log.i(TAG, "speaker: ${it.name}") }
        }.onFailure { Log.w(TAG, "speaker not set", it) }
    }

    private fun pick(
        chosen: String?,
        all: () -> List<AudioDevice>,
        default: () -> AudioDevice?,
    ): AudioDevice? {
        // A saved name that no longer matches any device falls through to the system default.
        if (chosen != null) {
            val fresh = runCatching { all() }.getOrNull()
            fresh?.firstOrNull { it.name == chosen }?.let { return it }
        }
        // Null when there is no default either, and then the device module keeps its current
        // device.
        return runCatching { default() }.getOrNull()
    }

    /**
     * One peer connection with an outgoing audio track (the microphone, or in
     * [quiet] a generated tone).
     */
    class Session internal constructor(
        factory: PeerConnectionFactory,
        private val quiet: Boolean,
        private val deaf: Boolean,
        onState: (RTCPeerConnectionState) -> Unit,
        /** The device module; in quiet mode the headless one, whose own recording the tone stops. */
        private val module: AudioDeviceModuleBase? = null,
    ) {

        /** Completes when ICE gathering is complete — the SDP then carries all candidates. */
        internal val gathered = CompletableDeferred<Unit>()

        private val pc: RTCPeerConnection
        private val source: AudioTrackSource
        private val track: AudioTrack
        private val sender: RTCRtpSender

        /** Meters the received audio in quiet/deaf dev modes. */
        private val meter = Meter()

        private var tone: ScheduledExecutorService? = null

        @Volatile
        private var stats: String = ""
        @Volatile
        private var closed = false

        init {
            pc = factory.createPeerConnection(RTCConfiguration().apply {
                bundlePolicy = RTCBundlePolicy.BALANCED
                rtcpMuxPolicy = RTCRtcpMuxPolicy.REQUIRE
                // UDP candidates only.
                portAllocatorConfig = PortAllocatorConfig()
                    .setDisableAdapterEnumeration(true).setDisableTcp(true)
            }, object : PeerConnectionObserver {
                override fun onIceCandidate(candidate: RTCIceCandidate) {}
                override fun onIceGatheringChange(state: RTCIceGatheringState) {
                    // gathered completes only once, and GATHER_ONCE means gathering does not start
                    // again after it.
                    if (state == RTCIceGatheringState.COMPLETE) gathered.complete(Unit)
                }
                override fun onConnectionChange(state: RTCPeerConnectionState) = onState(state)

                // In quiet or deaf mode the remote track is metered; when
                // deaf it is also disabled.
                override fun onTrack(transceiver: RTCRtpTransceiver) {
                    // In a normal call the received track is left alone, so the meter only gets
                    // data in dev modes.
                    if (!quiet && !deaf) return
                    runCatching {
                        (transceiver.receiver.track as? AudioTrack)?.let {
                            it.addSink(meter)
                            if (deaf) it.isEnabled = false
                        }
                    }
                }
            }) ?: error("WebRTC: no peer connection")

            // In quiet mode the tone begins before the track exists; chunks pushed before that are
            // simply not sent anywhere.
            source = if (quiet) CustomAudioSource().also(::startTone)
                    else factory.createAudioSource(AudioOptions().apply {
                echoCancellation = true
                noiseSuppression = true
                autoGainControl = true
                highpassFilter = true
            })
            track = factory.createAudioTrack("torrerio-mic", source)
            sender = pc.addTrack(track, listOf("torrerio"))
        }

        /** SDP offer, with the candidates gathered within 5 s. */
        suspend fun offer(): String {
            val desc = pc.create(true)
            pc.setLocal(desc)
            // If gathering doesn't complete in time, go with what has been gathered.
            withTimeoutOrNull(5_000) { gathered.await() }
            // The description read after gathering carries the gathered candidates; desc is the
            // fallback if none is available.
            return pc.localDescription?.sdp ?: desc.sdp
        }

        /** Answers a remote offer, with the candidates gathered within 5 s. */
        suspend fun answerTo(remoteOffer: String): String {
            pc.setRemote(RTCSessionDescription(RTCSdpType.OFFER, remoteOffer.devMediaHost()))
            val desc = pc.create(false)
            pc.setLocal(desc)
            withTimeoutOrNull(5_000) { gathered.await() }
            return pc.localDescription?.sdp ?: desc.sdp
        }

        /** Applies the remote answer; ignored unless an offer of ours is pending. */
        suspend fun accept(remoteAnswer: String) {
            // An answer that arrives in any other signaling state, such as a repeat or a late one,
            // is dropped instead of failing setRemote.
            if (pc.signalingState != RTCSignalingState.HAVE_LOCAL_OFFER) return
            pc.setRemote(RTCSessionDescription(RTCSdpType.ANSWER, remoteAnswer.devMediaHost()))
        }

        /**
         * Dev hook (`-Dtorrerio.dev.mediaHost=<addr>`, local-only builds): replaces
         * the connection address of a remote description with the given host.
         */
        private fun String.devMediaHost(): String {
            val host = System.getProperty("torrerio.dev.mediaHost")?.trim()
                ?.takeIf { it.isNotEmpty() && Env.localOnly } ?: return this
            // Only the first c= line is read, and then every occurrence of its address in the
            // whole description is replaced with the host.
            return Regex("""(?m)^c=IN IP4 (\S+)""").find(this)
                ?.groupValues?.get(1)?.let { replace(it, host) } ?: this
        }

        fun setMuted(muted: Boolean) {
            track.isEnabled = !muted
        }

        /** Sends [tone] as a DTMF digit; false if the sender can't. */
        fun dtmf(tone: Char): Boolean = runCatching {
            // 120 ms per tone and a 70 ms gap. A missing DTMF sender gives null, which the check
            // below turns into false.
            sender.dtmfSender?.insertDtmf(tone.toString(), 120, 70)
        }.getOrDefault(false).let { it == true }

        /**
         * Connection diagnostics. Requests fresh stats, which update [stats]
         * asynchronously, and returns the latest known summary.
         */
        fun report(): String {
            // After close the peer connection must not be asked for stats, so the last known
            // summary is returned.
            if (closed) return stats
            runCatching {
                pc.getStats { r ->
                    val parts = mutableListOf<String>()
                    for (s in r.stats.values) {
                        val a = s.attributes
                        when (s.type) {
                            RTCStatsType.OUTBOUND_RTP ->
                                parts.add("sent ${a["packetsSent"]} packets / ${a["bytesSent"]} bytes")
                            RTCStatsType.INBOUND_RTP ->
                                parts.add(
                                    "received ${a["packetsReceived"]} packets / ${a["bytesReceived"]} bytes " +
                                        "(lost ${a["packetsLost"]}, level ${a["audioLevel"]})",
                                )
                            RTCStatsType.CODEC ->
                                a["mimeType"]?.let { parts.add("codec $it") }
                            else -> Unit
                        }
                    }
                    // Written from the stats callback thread; stats is volatile so report() sees
                    // the latest string.
                    stats = parts.distinct().sorted().joinToString("; ")
                }
            }
            // The meter part is shown only in dev modes, since only there does it receive any
            // data.
            return listOf(stats, if (quiet || deaf) meter.toString() else "")
                .filter { it.isNotEmpty() }
                .joinToString("; ")
        }

        fun close() {
            // Set first, so a report() running at the same time stops asking for stats.
            closed = true
            // The tone stops before the source it feeds is disposed.
            tone?.shutdownNow()
            runCatching { pc.close() }
            runCatching { track.dispose() }
            runCatching { (source as? CustomAudioSource)?.dispose() }
        }

        /**
         * Feeds a sine tone (`torrerio.dev.tone` Hz, default 440) into [custom]
         * in 10 ms chunks of 16-bit mono at 48 kHz.
         */
        private fun startTone(custom: CustomAudioSource) {
            val hz = System.getProperty("torrerio.dev.tone")?.toDoubleOrNull() ?: 440.0
            val rate = 48_000
            // 48000 / 100 = 480 frames per 10 ms chunk, and at 2 bytes each the chunk is 960
            // bytes.
            val frames = rate / 100            // 10 ms
            var n = 0L
            val chunk = ByteArray(frames * 2)
            // A daemon thread, so a tone that is still running never keeps the JVM alive; close()
            // stops it through shutdownNow.
            val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "torrerio-dev-tone").apply { isDaemon = true }
            }
            scheduler.scheduleAtFixedRate({
                for (i in 0 until frames) {
                    // n runs on across chunks, so the phase is continuous and the tone has no
                    // click every 10 ms; amplitude 8000 stays well inside the 16-bit range.
                    val v = (sin(2 * Math.PI * hz * n++ / rate) * 8000).toInt()
                    // Written little-endian, low byte first, matching the 16-bit samples passed to
                    // pushAudio.
                    chunk[2 * i] = (v and 0xff).toByte()
                    chunk[2 * i + 1] = ((v shr 8) and 0xff).toByte()
                }
                // webrtc-java 0.14.0's headless module also records, feeding the send stream from
                // its own thread; two feeders of one stream abort the process, so it is stopped first.
                runCatching { module?.stopRecording() }
                // The same chunk array is refilled on every tick; a failed push is dropped and the
                // next tick tries again.
                runCatching { custom.pushAudio(chunk, 16, rate, 1, frames) }
            }, 0, 10, TimeUnit.MILLISECONDS)
            tone = scheduler
        }
    }

    /**
     * Sink for received 16-bit audio: counts chunks and estimates level (RMS)
     * and pitch (zero crossings) over windows of one second.
     */
    private class Meter : AudioTrackSink {

        override fun onData(
            data: ByteArray, bitsPerSample: Int, sampleRate: Int,
            channels: Int, frames: Int,
        ) {
            if (bitsPerSample != 16 || channels < 1) return
            for (f in 0 until frames) {
                // Only the first channel of each frame is read; with 2 channels a frame is 4
                // bytes, so frame f starts at byte 4f.
                val i = f * channels * 2
                // Stops early if frames claims more data than the buffer holds, so a short buffer
                // is never read past its end.
                if (i + 1 >= data.size) break
                // Little-endian 16-bit sample: the low byte is masked to 0..255, and the high byte
                // keeps its sign through the shift, so v ranges from -32768 to 32767.
                val v = (data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)
                sumSq += v.toDouble() * v
                if ((v >= 0) != (last >= 0)) crossings++
                last = v
                count++
            }
            seen += frames
            chunks++
            if (seen >= sampleRate) {
                // count is at least 1 here, so a window with no readable samples yields level 0
                // instead of NaN.
                rms = sqrt(sumSq / count.coerceAtLeast(1))
                // Each full period crosses zero twice: 880 crossings over 48000 frames at 48 kHz
                // gives 440 Hz.
                hz = (crossings / 2.0) * sampleRate / seen
                sumSq = 0.0; count = 0; crossings = 0; seen = 0
            }
        }

        @Volatile private var chunks = 0L
        @Volatile private var rms = 0.0
        @Volatile private var hz = 0.0
        private var sumSq = 0.0
        private var count = 0
        private var crossings = 0
        private var last = 0
        private var seen = 0

        override fun toString(): String = "heard $chunks chunks, level %.0f, pitch %.0f Hz".format(rms, hz)
    }

    private companion object {
        const val TAG = "TorreRioMedia"
    }
}
