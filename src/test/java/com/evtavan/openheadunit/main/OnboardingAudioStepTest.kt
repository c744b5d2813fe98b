/*
 * Robolectric tests that launch OnboardingActivity, drive its audio-check page by clicking its
 * real views, and check both what the views show and what AppSettings holds in SharedPreferences.
 * Tests seed settings before launch because the page reads them when it is created. click drains
 * the main looper after every click so that posted work runs. The tone ends asynchronously, so
 * waitTone polls until the tone control is enabled again. streamsWritten counts AudioTrack writes
 * and their streams, and ShadowToneGenerator counts beeps.
 */
package com.evtavan.openheadunit.main

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evtavan.openheadunit.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToneGenerator
import s1.AudioFocus
import z1.AppSettings

/** Drives the audio-check page through OnboardingActivity's real views. */
@RunWith(RobolectricTestRunner::class)
class OnboardingAudioStepTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Each read builds a new AppSettings, and all of them share one preferences file, so a read
     * sees what the page stored.
     */
    private val settings get() = AppSettings(context)
    private lateinit var controller: ActivityController<OnboardingActivity>
    private val activity get() = controller.get()

    private fun launch(state: Bundle? = null): OnboardingActivity {
        val built = Robolectric.buildActivity(OnboardingActivity::class.java)
        // setup runs create, start and resume and makes the window visible; the Bundle form hands
        // the state to onCreate, as after a recreation.
        controller = if (state == null) built.setup() else built.setup(state)
        idle()
        return activity
    }

    /**
     * Runs the main-looper tasks that are due now; delayed posts that are not yet due stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * Checks only the view's own visibility, so a VISIBLE view inside a hidden parent still counts
     * as shown.
     */
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /** Plays the tone from the given button and waits until it has ended. */
    private fun playTone(id: Int = R.id.w4) {
        click(id)
        waitTone()
    }

    private fun waitTone() {
        // Waits at most 5 s, well over the 600 ms tone. Each pass sleeps 10 ms and idles so that
        // the work posted when the tone ends can run, and the assert fails if the tone never
        // finishes.
        val end = System.currentTimeMillis() + 5000
        while (!view<View>(R.id.w4).isEnabled && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
        assertTrue(view<View>(R.id.w4).isEnabled)
    }

    private fun streamsWritten(): MutableList<Int> {
        val streams = mutableListOf<Int>()
        // Each write adds the track's stream. TestTone writes its static track once per tone, so
        // the list's size is the number of tones played, and the returned list keeps growing after
        // this call.
        ShadowAudioTrack.addAudioDataListener { track, _, _ ->
            streams += track.audioAttributes.volumeControlStream
        }
        return streams
    }

    @Test
    fun opensSeededFromSettingsInIdle() {
        settings.separateChannels = true
        settings.staticAudio = true
        settings.guidanceStream = AudioManager.STREAM_ALARM
        // Launch reads the seeded values: separate and static on, AAudio off, guidance on Alarm,
        // and media on its STREAM_MUSIC default, which shows as Music.
        launch()
        assertTrue(view<SwitchMaterial>(R.id.C4).isChecked)
        assertFalse(view<SwitchMaterial>(R.id.v3).isChecked)
        assertTrue(view<SwitchMaterial>(R.id.H4).isChecked)
        assertTrue(shown(R.id.G4))
        assertEquals("Alarm", text(R.id.i4))
        assertEquals("Music", text(R.id.q4))
        assertTrue(view<MaterialRadioButton>(R.id.U3).isChecked)
        assertTrue(shown(R.id.m4))
        assertFalse(shown(R.id.F3) || shown(R.id.D4) || shown(R.id.N3) || shown(R.id.S3))
        // The default 320x470dp portrait screen is PORTRAIT: stacked, with the inline more button.
        assertEquals(26f, view<TextView>(R.id.i5).textSize)
        assertEquals(LinearLayout.VERTICAL, view<LinearLayout>(R.id.p4).orientation)
        assertTrue(shown(R.id.u4))
        assertFalse(shown(R.id.t4))
    }

    /**
     * The cases sit on both sides of each tier edge: landscape heights 420/419, 300/299 and
     * 220/219, and portrait widths 899/900. For example, w1280dp-h299dp-land expects 20 sp,
     * stacked panes and the short answer texts.
     */
    @Test
    fun tierFollowsContainerSizeAndOrientation() {
        // qualifiers to (title sp, side by side, short answer texts)
        val cases = mapOf(
            "w1280dp-h420dp-land" to listOf(32f, true, false),
            "w1280dp-h419dp-land" to listOf(24f, true, false),
            "w1280dp-h300dp-land" to listOf(24f, true, false),
            "w1280dp-h299dp-land" to listOf(20f, false, true),
            "w1280dp-h220dp-land" to listOf(20f, false, true),
            "w1280dp-h219dp-land" to listOf(17f, false, true),
            "w899dp-h1280dp-port" to listOf(26f, false, false),
            "w900dp-h1280dp-port" to listOf(32f, true, false)
        )
        for ((qualifiers, expected) in cases) {
            // The qualifiers apply to the next launch, so every case gets a fresh activity, which
            // is destroyed at the end of its pass.
            RuntimeEnvironment.setQualifiers(qualifiers)
            launch()
            // textSize is in pixels; at Robolectric's default mdpi density and font scale 1 it
            // equals the sp values in the table.
            assertEquals(qualifiers, expected[0], view<TextView>(R.id.i5).textSize)
            val wide = view<LinearLayout>(R.id.p4).orientation == LinearLayout.HORIZONTAL
            assertEquals(qualifiers, expected[1], wide)
            assertEquals(qualifiers, expected[1], shown(R.id.t4))
            assertEquals(qualifiers, if (expected[2] == true) "Fine" else "Sounds fine", text(R.id.C3))
            // TINY hides the stage headers and shows the stage title on top.
            click(R.id.D3)
            assertEquals(qualifiers, expected[0] != 17f, shown(R.id.F4))
            val top = if (expected[0] == 17f) "Which stream can you hear?" else "Audio check"
            assertEquals(qualifiers, top, text(R.id.i5))
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun toneGoesBusyThenAsksAndPlaysOnTheMediaStream() {
        // The tone uses the media stream, so the single recorded write must be on STREAM_ALARM.
        settings.mediaStream = AudioManager.STREAM_ALARM
        val streams = streamsWritten()
        launch()
        click(R.id.w4)
        // click returns while the tone still plays, so all four controls are caught in their
        // disabled state.
        for (id in listOf(R.id.w4, R.id.z4, R.id.M3, R.id.P3)) assertFalse(view<View>(id).isEnabled)
        assertEquals("Playing the test tone…", text(R.id.I4))
        waitTone()
        assertEquals(listOf(AudioManager.STREAM_ALARM), streams)
        // AAudio is off by default, so the plain AudioTrack plays.
        assertEquals("Played through AudioTrack.", text(R.id.v4))
        assertTrue(shown(R.id.F3))
        assertFalse(shown(R.id.I4))
        // The replay buttons share the same entry point.
        playTone(R.id.z4)
        assertEquals(2, streams.size)
    }

    @Test
    fun toneUsesAaudioWhenItIsOn() {
        settings.useAaudio = true
        // With useAaudio set, the low-latency track builds under Robolectric, so the result
        // reports AAudio.
        launch()
        playTone()
        assertEquals("Played through AAudio.", text(R.id.v4))
    }

    @Test
    fun failingToneShowsItsErrorAndKeepsTheStage() {
        // The shadow throws IllegalStateException from play; the page shows the error text and
        // stays on the starting stage with no answer views.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        launch()
        playTone()
        assertTrue(text(R.id.I4).startsWith("The tone could not play: "))
        assertTrue(shown(R.id.I4))
        assertTrue(shown(R.id.m4))
        assertFalse(shown(R.id.F3))
    }

    @Test
    fun tapWhileToneIsPlayingIsIgnored() {
        val streams = streamsWritten()
        launch()
        click(R.id.w4)
        // The second tap lands while the first tone plays and must start nothing, which leaves one
        // write.
        click(R.id.w4)
        waitTone()
        assertEquals(1, streams.size)
    }

    @Test
    fun soundsFineEndsInDoneWithDefaultChip() {
        launch()
        playTone()
        // Answering fine goes straight to the done stage with the default settings text.
        click(R.id.C3)
        assertTrue(shown(R.id.S3))
        assertTrue(shown(R.id.d4))
        assertEquals("Default audio settings", text(R.id.L3))
    }

    @Test
    fun silentOffersStreamsAndUseAppliesOne() {
        // Separate channels and AAudio start on, so the test proves that applying a stream turns
        // both off.
        settings.separateChannels = true
        settings.useAaudio = true
        launch()
        playTone()
        click(R.id.D3)
        assertTrue(shown(R.id.D4))
        val names = listOf(R.id.U4, R.id.P4, R.id.Z4, R.id.K4).map { text(it) }
        assertEquals(listOf("Music", "Voice call", "Notification", "Alarm"), names)
        // Testing a candidate beeps once on its stream through a ToneGenerator.
        click(R.id.Q4)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        click(R.id.c5)
        val stored = settings
        val notification = AudioManager.STREAM_NOTIFICATION
        // Applying Notification writes it to all three channels, not just to media.
        assertEquals(listOf(notification, notification, notification), listOf(stored.mediaStream, stored.guidanceStream, stored.systemStream))
        assertFalse(stored.separateChannels || stored.useAaudio)
        assertFalse(view<SwitchMaterial>(R.id.C4).isChecked || view<SwitchMaterial>(R.id.v3).isChecked)
        assertTrue(shown(R.id.S3))
        assertEquals("Using the Notification stream", text(R.id.L3))
        assertEquals("Notification", text(R.id.q4))
    }

    @Test
    fun crackleTurnsAaudioOffOnlyAfterAnAaudioTone() {
        // With AAudio off, the crackle answer only offers the standard fix and leaves the setting
        // alone.
        launch()
        playTone()
        click(R.id.B3)
        assertTrue(shown(R.id.N3))
        assertEquals("Crackling sound", text(R.id.Q3))
        assertEquals("Standard audio fix", text(R.id.L3))

        // This writes straight to preferences. The next tone reads it, so that tone plays through
        // AAudio and the second crackle answer turns AAudio off.
        settings.useAaudio = true
        playTone(R.id.P3)
        click(R.id.B3)
        assertEquals("AAudio turned off", text(R.id.Q3))
        assertFalse(settings.useAaudio)
        assertFalse(view<SwitchMaterial>(R.id.v3).isChecked)
        assertFalse(shown(R.id.v4))
    }

    @Test
    fun focusCardsStoreTheModeAndFollowIt() {
        // The detected flag is set first so the test can see the card tap clear it.
        settings.focusModeDetected = true
        launch()
        click(R.id.f4)
        assertEquals(AudioFocus.Mode.NEVER, settings.focusMode)
        assertFalse(settings.focusModeDetected)
        assertEquals(listOf(false, true, false), listOf(R.id.U3, R.id.e4, R.id.Y3).map { view<MaterialRadioButton>(it).isChecked })
        val selected = context.getColor(R.color.P)
        val fills = listOf(R.id.V3, R.id.f4, R.id.Z3).map { view<MaterialCardView>(it).cardBackgroundColor.defaultColor }
        // Only the chosen card takes the selected fill; the other two keep the plain one.
        assertEquals(listOf(context.getColor(R.color.O), selected, context.getColor(R.color.O)), fills)
        // Tapping the selected card again writes nothing.
        settings.focusModeDetected = true
        click(R.id.f4)
        assertTrue(settings.focusModeDetected)
    }

    @Test
    fun advancedPanelSwitchesAreStoredAndReloaded() {
        launch()
        playTone()
        click(R.id.u4)
        // The advanced panel replaces the main panes. With separate channels off, only one stream
        // row shows, titled Output stream.
        assertTrue(shown(R.id.w3))
        assertFalse(shown(R.id.p4))
        assertFalse(shown(R.id.z3))
        assertFalse(shown(R.id.j4) || shown(R.id.g5))
        assertEquals("Output stream", text(R.id.r4))
        // Each switch writes its setting at once. Turning separate on adds the two extra rows and
        // renames the first one.
        click(R.id.C4)
        assertTrue(settings.separateChannels)
        assertTrue(shown(R.id.j4) && shown(R.id.g5))
        assertEquals("Media channel", text(R.id.r4))
        click(R.id.v3)
        assertTrue(settings.useAaudio)
        assertFalse(shown(R.id.v4))
        click(R.id.H4)
        assertTrue(settings.staticAudio)
        assertTrue(shown(R.id.G4))
        click(R.id.x3)
        assertTrue(shown(R.id.p4))
        assertFalse(shown(R.id.w3))
        // Opening again reloads what the main panels changed, and DONE shows the passed line.
        settings.separateChannels = false
        // The value changes in preferences while the panel is closed, so only a reload on
        // reopening can uncheck the switch.
        click(R.id.C3)
        click(R.id.u4)
        assertFalse(view<SwitchMaterial>(R.id.C4).isChecked)
        assertTrue(shown(R.id.z3))
    }

    @Test
    fun channelRowsPickAndTestTheirStream() {
        // VOICE_CALL is second in AudioStreams' order, so the picker opens with position 1
        // checked; position 3 is ALARM.
        settings.mediaStream = AudioManager.STREAM_VOICE_CALL
        launch()
        click(R.id.u4)
        click(R.id.q4)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Stream: All audio", dialogTitle())
        assertEquals(1, dialog.listView.checkedItemPosition)
        dialog.listView.performItemClick(null, 3, 3)
        idle()
        assertEquals(AudioManager.STREAM_ALARM, settings.mediaStream)
        assertEquals("Alarm", text(R.id.q4))
        assertFalse(dialog.isShowing)
        click(R.id.s4)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        // The media picker's title follows the separate setting.
        click(R.id.C4)
        // With separate on, the media picker's title names the media channel instead of all audio.
        click(R.id.q4)
        assertEquals("Stream: Media channel", dialogTitle())
    }

    /**
     * Reads the title from AppCompat's alert title view in the latest dialog.
     */
    private fun dialogTitle() =
        ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    @Test
    fun stateSurvivesRecreation() {
        // The AAudio tone makes the crackle answer turn AAudio off. After recreation useAaudio is
        // already false, so the message can only come from saved state.
        settings.useAaudio = true
        launch()
        playTone()
        click(R.id.B3)
        click(R.id.u4)
        // recreate saves state, builds a new activity and restores it; the open advanced panel
        // must come back before the crackle stage is seen again.
        controller.recreate()
        idle()
        assertTrue(shown(R.id.w3))
        click(R.id.x3)
        assertTrue(shown(R.id.N3))
        assertEquals("AAudio turned off", text(R.id.Q3))
        assertEquals("Standard audio fix", text(R.id.L3))
    }

    @Test
    fun unknownSavedStageFallsBackToIdle() {
        // These are the keys the page saves under. The unknown stage name must fall back to the
        // starting stage, while the fix label is still restored.
        val state = Bundle().apply {
            putString("onb_audio_stage", "GONE")
            putString("onb_audio_fix_label", "Alarm")
        }
        launch(state)
        assertTrue(shown(R.id.m4))
        assertEquals("Using the Alarm stream", text(R.id.L3))
    }

    @Test
    fun pauseStopsARunningTone() {
        launch()
        click(R.id.w4)
        // Pausing mid-tone must re-enable the controls and hide the status line at once.
        controller.pause()
        assertTrue(view<View>(R.id.w4).isEnabled)
        assertFalse(shown(R.id.I4))
        // The sleep outlasts the 600 ms tone, and the stopped tone must not move the page to the
        // answer stage afterwards.
        Thread.sleep(1000)
        idle()
        assertTrue(shown(R.id.m4))
        assertFalse(shown(R.id.F3))
    }

    @Test
    fun settingsPersistForANewActivity() {
        launch()
        click(R.id.Z3)
        click(R.id.u4)
        click(R.id.H4)
        // The focus choice and the static switch come back in a new activity because they live in
        // SharedPreferences.
        controller.pause().stop().destroy()
        launch()
        assertTrue(view<MaterialRadioButton>(R.id.Y3).isChecked)
        assertTrue(view<SwitchMaterial>(R.id.H4).isChecked)
    }
}
