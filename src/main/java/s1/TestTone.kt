/*
 * The test tone: a short sine tone on the media channel's stream. With AAudio asked for in the
 * settings it first builds a low-latency AudioTrack, the path that AAudio takes on the device, and
 * falls back to a plain AudioTrack when that can't be built. The call blocks while the tone plays
 * and ends early with an InterruptedException when its thread is interrupted.
 */
package s1

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import z1.AppSettings

import kotlin.math.PI
import kotlin.math.sin

object TestTone {
    /** The backend that played a tone. */
    enum class Backend { AAUDIO, AUDIO_TRACK }

    /** The outcome of one tone: its backend, a note on a fallback or null, and its underruns. */
    class Result(val backend: Backend, val note: String?, val underruns: Int)

    private const val RATE = 48000
    private const val FREQUENCY = 440.0
    private const val DURATION_MS = 600L

    /** Plays the tone and returns how it played; a track that can't start throws. */
    fun play(settings: AppSettings): Result {
        val stream = settings.mediaStream
        var note: String? = null
        val lowLatency = if (settings.useAaudio) {
            try {
                build(stream, AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            } catch (e: UnsupportedOperationException) {
                note = e.message ?: e.javaClass.simpleName
                null
            }
        } else {
            null
        }
        val track = lowLatency ?: build(stream, AudioTrack.PERFORMANCE_MODE_NONE)
        try {
            val pcm = sine()
            track.write(pcm, 0, pcm.size)
            track.play()
            Thread.sleep(DURATION_MS)
            track.stop()
            val backend = if (track === lowLatency) Backend.AAUDIO else Backend.AUDIO_TRACK
            return Result(backend, note, track.underrunCount)
        } finally {
            track.release()
        }
    }

    private fun build(stream: Int, performanceMode: Int): AudioTrack =
        AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(stream).build())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(frames() * 2)
            .setPerformanceMode(performanceMode)
            .build()

    private fun frames(): Int = (RATE * DURATION_MS / 1000).toInt()

    /** 16-bit little-endian PCM of the tone at half scale. */
    private fun sine(): ByteArray {
        val pcm = ByteArray(frames() * 2)
        for (i in 0 until frames()) {
            val sample = (sin(2 * PI * FREQUENCY * i / RATE) * Short.MAX_VALUE / 2).toInt()
            pcm[2 * i] = sample.toByte()
            pcm[2 * i + 1] = (sample shr 8).toByte()
        }
        return pcm
    }
}
