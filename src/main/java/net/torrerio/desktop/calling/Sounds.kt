/*
 * Decodes an audio stream into an opened Clip, converting it to 16-bit signed little-endian PCM if
 * needed. When QUIET is set, the clip's master gain is set to its minimum.
 */
package net.torrerio.desktop.calling

import java.io.BufferedInputStream
import java.io.InputStream

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl

import net.torrerio.desktop.Env

internal fun clipOf(stream: InputStream): Clip {
    // Only 16-bit signed PCM passes through unchanged. For example, 8-bit mono at 8000 Hz becomes
    // 16-bit with 2-byte frames at 8000 Hz.
    val pcm = AudioSystem.getAudioInputStream(BufferedInputStream(stream)).let {
        val f = it.format
        // Anything other than 16-bit signed PCM is converted to it.
        if (f.encoding == AudioFormat.Encoding.PCM_SIGNED && f.sampleSizeInBits == 16) it
        else AudioSystem.getAudioInputStream(
            AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                f.sampleRate, 16, f.channels, f.channels * 2, f.sampleRate, false,
            ),
            it,
        )
    }
    return AudioSystem.getClip().apply {
        open(pcm)
        // If the clip has no master gain control, the error is swallowed and the clip stays
        // audible.
        if (QUIET) runCatching {
            (getControl(FloatControl.Type.MASTER_GAIN) as FloatControl).let { g -> g.value = g.minimum }
        }
    }
}

// Mutes clips in local-only builds when a dev quiet or deaf property is set.
internal val QUIET = Env.localOnly && (
    System.getProperty("torrerio.dev.quiet") == "true" ||
    System.getProperty("torrerio.dev.deaf") == "true"
)
