/*
 * The app's settings, kept in SharedPreferences so that what one screen writes is there for the
 * next activity. Each value is a property; the audio channels hold AudioManager stream types and
 * start on STREAM_MUSIC.
 */
package z1

import android.content.Context
import android.media.AudioManager

import s1.AudioFocus

/**
 * The stored settings that the onboarding audio step reads and writes.
 */
class AppSettings(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Separate media, guidance and system channels. */
    var separateChannels: Boolean
        get() = prefs.getBoolean(KEY_SEPARATE_CHANNELS, false)
        set(value) = prefs.edit().putBoolean(KEY_SEPARATE_CHANNELS, value).apply()

    /** Play through AAudio instead of the plain AudioTrack. */
    var useAaudio: Boolean
        get() = prefs.getBoolean(KEY_AAUDIO, false)
        set(value) = prefs.edit().putBoolean(KEY_AAUDIO, value).apply()

    /** The advanced panel's static audio mode. */
    var staticAudio: Boolean
        get() = prefs.getBoolean(KEY_STATIC, false)
        set(value) = prefs.edit().putBoolean(KEY_STATIC, value).apply()

    /** Stream of the media channel. */
    var mediaStream: Int
        get() = prefs.getInt(KEY_MEDIA_STREAM, AudioManager.STREAM_MUSIC)
        set(stream) = prefs.edit().putInt(KEY_MEDIA_STREAM, stream).apply()

    /** Stream of the guidance channel. */
    var guidanceStream: Int
        get() = prefs.getInt(KEY_GUIDANCE_STREAM, AudioManager.STREAM_MUSIC)
        set(stream) = prefs.edit().putInt(KEY_GUIDANCE_STREAM, stream).apply()

    /** Stream of the system channel. */
    var systemStream: Int
        get() = prefs.getInt(KEY_SYSTEM_STREAM, AudioManager.STREAM_MUSIC)
        set(stream) = prefs.edit().putInt(KEY_SYSTEM_STREAM, stream).apply()

    /** The audio focus mode, ALWAYS until one is chosen. */
    var focusMode: AudioFocus.Mode
        get() = AudioFocus.Mode.valueOf(
            prefs.getString(KEY_FOCUS_MODE, null) ?: AudioFocus.Mode.ALWAYS.name
        )
        set(mode) = prefs.edit().putString(KEY_FOCUS_MODE, mode.name).apply()

    /** Whether the focus mode was picked for the user; choosing another mode clears it. */
    var focusModeDetected: Boolean
        get() = prefs.getBoolean(KEY_FOCUS_MODE_DETECTED, false)
        set(value) = prefs.edit().putBoolean(KEY_FOCUS_MODE_DETECTED, value).apply()

    companion object {
        private const val PREFS = "settings"
        private const val KEY_SEPARATE_CHANNELS = "audio_separate_channels"
        private const val KEY_AAUDIO = "audio_aaudio"
        private const val KEY_STATIC = "audio_static"
        private const val KEY_MEDIA_STREAM = "audio_media_stream"
        private const val KEY_GUIDANCE_STREAM = "audio_guidance_stream"
        private const val KEY_SYSTEM_STREAM = "audio_system_stream"
        private const val KEY_FOCUS_MODE = "audio_focus_mode"
        private const val KEY_FOCUS_MODE_DETECTED = "audio_focus_flag"
    }
}
