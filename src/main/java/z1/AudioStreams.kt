/*
 * The AudioManager streams that an audio channel can use, in the order of the stream picker, with
 * their labels, and a short test sound on any of them.
 */
package z1

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

import com.evtavan.openheadunit.R

object AudioStreams {
    private val streams = intArrayOf(
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_ALARM
    )
    private val labelRes = intArrayOf(R.string.T, R.string.j0, R.string.V, R.string.P)

    /** The labels of the streams, in the picker's order. */
    fun labels(ctx: Context): Array<String> = Array(streams.size) { ctx.getString(labelRes[it]) }

    /** The index of a stream in the picker. */
    fun indexOf(ctx: Context, stream: Int): Int = streams.indexOf(stream)

    /** The stream at a picker index. */
    fun streamAt(ctx: Context, index: Int): Int = streams[index]

    /** The label of a stream. */
    fun label(ctx: Context, stream: Int): String = ctx.getString(labelRes[indexOf(ctx, stream)])

    /** Beeps once on the stream and frees the generator when the beep is over. */
    fun beep(ctx: Context, stream: Int) {
        val tone = ToneGenerator(stream, ToneGenerator.MAX_VOLUME)
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS)
        Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, BEEP_MS + 100L)
    }

    private const val BEEP_MS = 300
}
