/*
 * The app's settings, kept in SharedPreferences so that what one screen writes is there for the
 * next activity. Each value has a getter and a setter; the audio channels hold AudioManager stream
 * types and start on STREAM_MUSIC.
 */
package z1

import android.content.Context
import android.media.AudioManager

import s1.AudioFocus

/**
 * The stored settings that the onboarding audio step reads and writes.
 */
class k4_2(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Separate media, guidance and system channels. */
    fun O2(): Boolean = prefs.getBoolean(KEY_SEPARATE_CHANNELS, false)

    fun K7(value: Boolean) = prefs.edit().putBoolean(KEY_SEPARATE_CHANNELS, value).apply()

    /** Play through AAudio instead of the plain AudioTrack. */
    fun n3(): Boolean = prefs.getBoolean(KEY_AAUDIO, false)

    fun i8(value: Boolean) = prefs.edit().putBoolean(KEY_AAUDIO, value).apply()

    /** The advanced panel's static option. */
    fun a3(): Boolean = prefs.getBoolean(KEY_STATIC, false)

    fun W7(value: Boolean) = prefs.edit().putBoolean(KEY_STATIC, value).apply()

    /** Stream of the media channel. */
    fun X1(): Int = prefs.getInt(KEY_MEDIA_STREAM, AudioManager.STREAM_MUSIC)

    fun U6(stream: Int) = prefs.edit().putInt(KEY_MEDIA_STREAM, stream).apply()

    /** Stream of the guidance channel. */
    fun Y0(): Int = prefs.getInt(KEY_GUIDANCE_STREAM, AudioManager.STREAM_MUSIC)

    fun Y5(stream: Int) = prefs.edit().putInt(KEY_GUIDANCE_STREAM, stream).apply()

    /** Stream of the system channel. */
    fun h3(): Int = prefs.getInt(KEY_SYSTEM_STREAM, AudioManager.STREAM_MUSIC)

    fun d8(stream: Int) = prefs.edit().putInt(KEY_SYSTEM_STREAM, stream).apply()

    /** The audio focus mode, ALWAYS until one is chosen. */
    fun B2(): AudioFocus.Mode =
        AudioFocus.Mode.valueOf(prefs.getString(KEY_FOCUS_MODE, null) ?: AudioFocus.Mode.ALWAYS.name)

    fun z7(mode: AudioFocus.Mode) = prefs.edit().putString(KEY_FOCUS_MODE, mode.name).apply()

    /** A flag that choosing another focus mode clears. */
    fun A7(value: Boolean) = prefs.edit().putBoolean(KEY_FOCUS_FLAG, value).apply()

    companion object {
        private const val PREFS = "settings"
        private const val KEY_SEPARATE_CHANNELS = "audio_separate_channels"
        private const val KEY_AAUDIO = "audio_aaudio"
        private const val KEY_STATIC = "audio_static"
        private const val KEY_MEDIA_STREAM = "audio_media_stream"
        private const val KEY_GUIDANCE_STREAM = "audio_guidance_stream"
        private const val KEY_SYSTEM_STREAM = "audio_system_stream"
        private const val KEY_FOCUS_MODE = "audio_focus_mode"
        private const val KEY_FOCUS_FLAG = "audio_focus_flag"
    }
}
