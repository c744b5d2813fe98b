/*
 * Runs one onboarding page that plays a test tone, asks the user how it sounded, and steers them
 * to a stream, channel or audio-focus choice that it writes to the settings object. A small state
 * machine decides which panel render shows. Its state is stage plus the flags advancedOpen,
 * standardFix, crackleWasAaudio and fixLabel, and every button handler changes that state and then
 * calls render. render ends in applyLayout, which measures the scroll container in dp, picks a
 * Tier and hands off to one helper per panel to size fonts, margins and orientations. bind must
 * run first, because it wires every listener and seeds the switches from settings. save and
 * restore carry the state flags across recreation, and onPause, onHidden and release all stop a
 * running tone.
 */
package com.evtavan.openheadunit.main

import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.MarginLayoutParamsCompat

import com.evtavan.openheadunit.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.switchmaterial.SwitchMaterial

import s1.AudioFocus
import s1.TestTone

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import z1.AppSettings
import z1.AudioStreams

import kotlinx.coroutines.Dispatchers

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

import java.util.concurrent.CancellationException

/**
 * The audio check step of the onboarding wizard: plays a test tone, asks how
 * it sounded and offers stream, channel and audio focus fixes.
 *
 * The layout adapts to the [Tier] picked by [detectTier] from the size of the
 * scroll container and the screen orientation.
 */
class OnboardingAudioStep(
    private val activity: OnboardingActivity,
    private val settings: AppSettings,
    private val root: View
) {
    /**
     * IDLE is before any tone and ASK follows a tone that finished without error. SILENT and
     * CRACKLE follow the two negative answers, and DONE follows an OK answer or a stream choice.
     * render shows exactly one stage panel at a time.
     */
    private enum class Stage { IDLE, ASK, SILENT, CRACKLE, DONE }
    /**
     * In landscape the first four tiers are ordered by available height in dp. PORTRAIT replaces
     * all of them when the device is in portrait and the container is narrower than 900dp.
     */
    private enum class Tier { LARGE, MEDIUM, SHORT, TINY, PORTRAIT }

    /**
     * Groups the views of one card in the silent panel with the AudioManager stream that its play
     * button tests and its use button applies. labelRes is both the card's name and the text that
     * chooseStream stores in fixLabel.
     */
    private data class StreamRow(
        val card: MaterialCardView,
        val name: TextView,
        val sub: TextView,
        val play: MaterialButton,
        val use: MaterialButton,
        val stream: Int,
        @param:StringRes val labelRes: Int
    )

    /**
     * Used by dp() and to turn pixel sizes into dp. At density 2.0 a 1280px-wide container counts
     * as 640dp.
     */
    private val density = activity.resources.displayMetrics.density

    private var stage = Stage.IDLE
    /**
     * While true, render shows only the advanced panel, and applyLayout updates the tier and
     * stored size but touches no other view.
     */
    private var advancedOpen = false
    /**
     * Set by onCrackle and cleared by chooseStream. It takes priority over fixLabel when render
     * picks the chip text.
     */
    private var standardFix = false
    /**
     * Records whether the last tone used the AAUDIO backend when the crackle answer was given. It
     * selects the crackle title and help strings here and in stageTitleRes.
     */
    private var crackleWasAaudio = false
    /**
     * Label of the stream picked in chooseStream. Both the OK answer and every new tone clear it,
     * so the chip only names a stream right after one was chosen.
     */
    private var fixLabel: String? = null
    /**
     * Guard that is true while code sets switch states itself, so their change listeners neither
     * write back to settings nor touch the views.
     */
    private var binding = false
    /**
     * The running tone coroutine, or null. playTestTone refuses to start another while it is
     * active, and cancelTone cancels it.
     */
    private var job: Job? = null
    /**
     * Last measured container size in dp. The layout listener compares new sizes against it, and
     * the panel helpers read lastHeightDp for their height cut-offs.
     */
    private var lastWidthDp = 0
    private var lastHeightDp = 0
    /**
     * Backend reported by the last successful tone. It is null until one finishes and is not
     * saved, so after restore onCrackle treats the tone as non-AAUDIO until a new one plays.
     */
    private var lastBackend: TestTone.Backend? = null
    /**
     * Recomputed by every applyLayout that finds a measured size. MEDIUM is only the value before
     * the first measurement.
     */
    private var tier = Tier.MEDIUM

    // Views are looked up once and reused below.
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Holds the intro column and the card. It is hidden while the advanced panel is open.
     */
    private val main: LinearLayout = root.findViewById(R.id.p4)
    private val intro: LinearLayout = root.findViewById(R.id.n4)
    private val header: LinearLayout = root.findViewById(R.id.l4)
    private val title: TextView = root.findViewById(R.id.i5)
    private val desc: TextView = root.findViewById(R.id.R3)
    private val chip: MaterialCardView = root.findViewById(R.id.K3)
    private val chipText: TextView = root.findViewById(R.id.L3)
    private val introSpacer: View = root.findViewById(R.id.o4)
    private val moreInline: MaterialButton = root.findViewById(R.id.u4)
    private val moreBottom: MaterialButton = root.findViewById(R.id.t4)
    private val compactReplay: MaterialButton = root.findViewById(R.id.M3)

    private val card: MaterialCardView = root.findViewById(R.id.I3)
    private val cardContent: LinearLayout = root.findViewById(R.id.J3)

    private val idle: LinearLayout = root.findViewById(R.id.m4)
    private val playCircle: MaterialButton = root.findViewById(R.id.w4)
    private val playLabel: TextView = root.findViewById(R.id.x4)
    private val playSub: TextView = root.findViewById(R.id.y4)

    private val ask: LinearLayout = root.findViewById(R.id.F3)
    private val askHeader: LinearLayout = root.findViewById(R.id.G3)
    private val askTitle: TextView = root.findViewById(R.id.H3)
    private val replay: MaterialButton = root.findViewById(R.id.z4)
    private val answers: LinearLayout = root.findViewById(R.id.E3)
    private val answerOk: MaterialButton = root.findViewById(R.id.C3)
    private val answerSilent: MaterialButton = root.findViewById(R.id.D3)
    private val answerCrackle: MaterialButton = root.findViewById(R.id.B3)

    private val silent: LinearLayout = root.findViewById(R.id.D4)
    private val silentTitle: TextView = root.findViewById(R.id.F4)
    private val silentHelp: TextView = root.findViewById(R.id.E4)
    private val streamRow1: LinearLayout = root.findViewById(R.id.d5)
    private val streamRow2: LinearLayout = root.findViewById(R.id.e5)

    private val crackle: LinearLayout = root.findViewById(R.id.N3)
    private val crackleTitle: TextView = root.findViewById(R.id.Q3)
    private val crackleHelp: TextView = root.findViewById(R.id.O3)
    private val crackleReplay: MaterialButton = root.findViewById(R.id.P3)

    private val done: LinearLayout = root.findViewById(R.id.S3)
    private val doneTitle: TextView = root.findViewById(R.id.T3)
    private val focusContext: TextView = root.findViewById(R.id.c4)
    private val focusGroup: RadioGroup = root.findViewById(R.id.d4)
    private val focusAlways: MaterialRadioButton = root.findViewById(R.id.U3)
    private val focusNever: MaterialRadioButton = root.findViewById(R.id.e4)
    private val focusAuto: MaterialRadioButton = root.findViewById(R.id.Y3)
    private val focusAlwaysCard: MaterialCardView = root.findViewById(R.id.V3)
    private val focusNeverCard: MaterialCardView = root.findViewById(R.id.f4)
    private val focusAutoCard: MaterialCardView = root.findViewById(R.id.Z3)
    private val focusAlwaysTitle: TextView = root.findViewById(R.id.X3)
    private val focusNeverTitle: TextView = root.findViewById(R.id.h4)
    private val focusAutoTitle: TextView = root.findViewById(R.id.b4)
    private val focusAlwaysHint: TextView = root.findViewById(R.id.W3)
    private val focusNeverHint: TextView = root.findViewById(R.id.g4)
    private val focusAutoHint: TextView = root.findViewById(R.id.a4)
    private val status: TextView = root.findViewById(R.id.I4)

    private val advanced: LinearLayout = root.findViewById(R.id.w3)
    private val advancedBack: MaterialButton = root.findViewById(R.id.x3)
    private val advancedTitle: TextView = root.findViewById(R.id.A3)
    private val advancedHelp: TextView = root.findViewById(R.id.y3)
    private val advancedTestOk: TextView = root.findViewById(R.id.z3)
    private val separateSwitch: SwitchMaterial = root.findViewById(R.id.C4)
    private val aaudioSwitch: SwitchMaterial = root.findViewById(R.id.v3)
    private val aaudioStatus: TextView = root.findViewById(R.id.v4)
    private val staticSwitch: SwitchMaterial = root.findViewById(R.id.H4)
    private val staticHint: TextView = root.findViewById(R.id.G4)
    private val mediaLabel: TextView = root.findViewById(R.id.r4)
    private val mediaButton: MaterialButton = root.findViewById(R.id.q4)
    private val mediaTest: MaterialButton = root.findViewById(R.id.s4)
    private val guidanceRow: LinearLayout = root.findViewById(R.id.j4)
    private val guidanceButton: MaterialButton = root.findViewById(R.id.i4)
    private val guidanceTest: MaterialButton = root.findViewById(R.id.k4)
    private val systemRow: LinearLayout = root.findViewById(R.id.g5)
    private val systemButton: MaterialButton = root.findViewById(R.id.f5)
    private val systemTest: MaterialButton = root.findViewById(R.id.h5)

    /**
     * The list order drives spacing in applySilentLayout. In two-column mode, even and odd indices
     * get their 4dp gap through setMarginEnd and setMarginStart, and indices 2 and 3 get an 8dp top
     * margin as the second line of the grid.
     */
    private val streamRows = listOf(
        StreamRow(
            root.findViewById(R.id.T4),
            root.findViewById(R.id.U4),
            root.findViewById(R.id.W4),
            root.findViewById(R.id.V4),
            root.findViewById(R.id.X4),
            AudioManager.STREAM_MUSIC,
            R.string.T
        ),
        StreamRow(
            root.findViewById(R.id.O4),
            root.findViewById(R.id.P4),
            root.findViewById(R.id.R4),
            root.findViewById(R.id.Q4),
            root.findViewById(R.id.S4),
            AudioManager.STREAM_VOICE_CALL,
            R.string.j0
        ),
        StreamRow(
            root.findViewById(R.id.Y4),
            root.findViewById(R.id.Z4),
            root.findViewById(R.id.b5),
            root.findViewById(R.id.a5),
            root.findViewById(R.id.c5),
            AudioManager.STREAM_NOTIFICATION,
            R.string.V
        ),
        StreamRow(
            root.findViewById(R.id.J4),
            root.findViewById(R.id.K4),
            root.findViewById(R.id.M4),
            root.findViewById(R.id.L4),
            root.findViewById(R.id.N4),
            AudioManager.STREAM_ALARM,
            R.string.P
        )
    )

    /**
     * Wires every listener, seeds the switches and the focus, channel and advanced views from
     * settings, and then renders once. It must run once, before onShown, restore or any user
     * input.
     */
    fun bind() {
        // This fires on every layout pass, including the passes applyLayout itself triggers by
        // replacing layout params. Comparing the size in dp with the last stored size stops that
        // from looping, and zero sizes are skipped until the container is measured.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val scroll = activity.findViewById<View>(R.id.B4)
            // Example: a 1920x720px container at density 1.5 gives 1280x480dp. That only
            // re-applies the layout if it differs from lastWidthDp/lastHeightDp.
            val newW = (scroll.width / density).toInt()
            val newH = (scroll.height / density).toInt()
            if (newW > 0 && newH > 0 && (newW != lastWidthDp || newH != lastHeightDp)) {
                applyLayout()
            }
        }

        // All four play and replay buttons share one entry point. It ignores taps while a tone
        // runs, and setToneBusy disables all four.
        playCircle.setOnClickListener { playTestTone() }
        compactReplay.setOnClickListener { playTestTone() }
        replay.setOnClickListener { playTestTone() }
        crackleReplay.setOnClickListener { playTestTone() }

        // Clearing fixLabel makes the chip fall back to its default text, unless standardFix is
        // still set from an earlier crackle answer.
        answerOk.setOnClickListener {
            fixLabel = null
            stage = Stage.DONE
            render()
        }
        answerSilent.setOnClickListener {
            stage = Stage.SILENT
            render()
        }
        answerCrackle.setOnClickListener { onCrackle() }

        // play only tests that row's stream. use calls chooseStream, which applies the stream to
        // all three channels and ends the step.
        for (row in streamRows) {
            row.play.setOnClickListener {
                AudioStreams.beep(activity, row.stream)
            }
            row.use.setOnClickListener { chooseStream(row) }
        }

        moreInline.setOnClickListener { showAdvanced(true) }
        moreBottom.setOnClickListener { showAdvanced(true) }
        advancedBack.setOnClickListener { showAdvanced(false) }

        // isChecked is assigned before the listener is attached, so the initial value is never
        // written back. The binding flag covers later programmatic changes in updateAdvanced,
        // chooseStream and onCrackle.
        separateSwitch.isChecked = settings.separateChannels
        separateSwitch.setOnCheckedChangeListener { _, checked ->
            if (!binding) {
                settings.separateChannels = checked
                // Re-reading the separate flag right away makes the guidance and system rows
                // appear or disappear as the switch moves.
                updateChannelRows()
            }
        }

        aaudioSwitch.isChecked = settings.useAaudio
        aaudioSwitch.setOnCheckedChangeListener { _, checked ->
            if (!binding) {
                settings.useAaudio = checked
                // The status described the backend of the previous tone, so it is hidden once the
                // backend choice changes.
                aaudioStatus.visibility = View.GONE
            }
        }

        staticSwitch.isChecked = settings.staticAudio
        staticSwitch.setOnCheckedChangeListener { _, checked ->
            if (!binding) {
                settings.staticAudio = checked
                staticHint.visibility = if (checked) View.VISIBLE else View.GONE
            }
        }
        // The hint is seeded from the same setting as the switch, because the listener only
        // updates it on later changes.
        staticHint.visibility = if (settings.staticAudio) View.VISIBLE else View.GONE

        // The title lambda is evaluated on each click, so the media picker title follows the
        // current separate setting through mediaPickerTitleRes.
        bindChannelRow(
            button = mediaButton,
            testButton = mediaTest,
            title = { activity.getString(mediaPickerTitleRes()) },
            currentStream = { settings.mediaStream },
            save = { settings.mediaStream = it }
        )
        bindChannelRow(
            button = guidanceButton,
            testButton = guidanceTest,
            title = { activity.getString(R.string.F) },
            currentStream = { settings.guidanceStream },
            save = { settings.guidanceStream = it }
        )
        bindChannelRow(
            button = systemButton,
            testButton = systemTest,
            title = { activity.getString(R.string.J) },
            currentStream = { settings.systemStream },
            save = { settings.systemStream = it }
        )

        // The cards, not the radio buttons, take the clicks. updateFocusCards then sets the radio
        // buttons and card colors from the stored mode.
        focusAlwaysCard.setOnClickListener { selectFocusMode(AudioFocus.Mode.ALWAYS) }
        focusNeverCard.setOnClickListener { selectFocusMode(AudioFocus.Mode.NEVER) }
        focusAutoCard.setOnClickListener { selectFocusMode(AudioFocus.Mode.AUTO) }
        // Making the cards focusable lets them be reached by focus navigation, not only by touch.
        for (focusCard in listOf(focusAlwaysCard, focusNeverCard, focusAutoCard)) {
            focusCard.isFocusable = true
        }
        updateFocusCards()
        updateChannelRows()
        updateAdvanced()

        // render runs last so that its applyLayout sees the stage and the views already seeded
        // above.
        render()
    }

    /**
     * post defers applyLayout until after the pending layout pass, when the scroll container has a
     * size. The immediate render uses whatever size is known, and applyLayout returns early if
     * that is zero.
     */
    fun onShown() {
        root.post { applyLayout() }
        render()
    }

    /**
     * Leaving the screen stops a running tone and re-enables the play buttons. onHidden and
     * release do the same.
     */
    fun onPause() {
        cancelTone()
    }

    fun onHidden() {
        cancelTone()
    }

    fun release() {
        cancelTone()
    }

    /**
     * A null bundle means a fresh start, so the defaults stay. A missing or unrecognised stage
     * name makes valueOf throw, and the step then falls back to IDLE.
     */
    fun restore(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) return
        stage = try {
            Stage.valueOf(savedInstanceState.getString(KEY_STAGE).orEmpty())
        } catch (e: Throwable) {
            Stage.IDLE
        }
        advancedOpen = savedInstanceState.getBoolean(KEY_ADVANCED, false)
        standardFix = savedInstanceState.getBoolean(KEY_STANDARD_FIX, false)
        crackleWasAaudio = savedInstanceState.getBoolean(KEY_CRACKLE_WAS_AAUDIO, false)
        fixLabel = savedInstanceState.getString(KEY_FIX_LABEL)
        render()
    }

    /**
     * Only the state flags are saved. Tier and sizes are recomputed by applyLayout, and a running
     * tone is not resumed.
     */
    fun save(outState: Bundle) {
        outState.putString(KEY_STAGE, stage.name)
        outState.putBoolean(KEY_ADVANCED, advancedOpen)
        outState.putBoolean(KEY_STANDARD_FIX, standardFix)
        outState.putBoolean(KEY_CRACKLE_WAS_AAUDIO, crackleWasAaudio)
        outState.putString(KEY_FIX_LABEL, fixLabel)
    }

    /**
     * Shows either the advanced panel or the stage panel that matches stage. The stage path then
     * calls applyLayout, because many visibilities there depend on both stage and tier.
     */
    private fun render() {
        if (advancedOpen) {
            main.visibility = View.GONE
            advanced.visibility = View.VISIBLE
            activity.findViewById<ScrollView>(R.id.B4)?.isFillViewport = false
            root.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            root.requestLayout()
            // Tells the user in the advanced panel that the test already ended in DONE, either by
            // an OK answer or by a stream choice.
            advancedTestOk.visibility = if (stage == Stage.DONE) View.VISIBLE else View.GONE
            return
        }

        main.visibility = View.VISIBLE
        advanced.visibility = View.GONE
        idle.visibility = if (stage == Stage.IDLE) View.VISIBLE else View.GONE
        ask.visibility = if (stage == Stage.ASK) View.VISIBLE else View.GONE
        silent.visibility = if (stage == Stage.SILENT) View.VISIBLE else View.GONE
        crackle.visibility = if (stage == Stage.CRACKLE) View.VISIBLE else View.GONE
        done.visibility = if (stage == Stage.DONE) View.VISIBLE else View.GONE
        // The crackle texts differ by whether AAudio was just switched off in onCrackle.
        if (stage == Stage.CRACKLE) {
            crackleTitle.text = if (crackleWasAaudio) activity.getString(R.string.jb) else activity.getString(R.string.kb)
            crackleHelp.text = if (crackleWasAaudio) activity.getString(R.string.hb) else activity.getString(R.string.ib)
        }

        // Priority is standardFix, then fixLabel, then the default. After chooseStream,
        // standardFix is false and fixLabel holds that row's label, so the second branch formats
        // the label into R.string.gb.
        chipText.text = when {
            standardFix -> activity.getString(R.string.fb)
            !fixLabel.isNullOrEmpty() -> activity.getString(R.string.gb, fixLabel)
            else -> activity.getString(R.string.eb)
        }

        applyLayout()
    }

    /**
     * Plays the tone off the main thread, then moves to ASK. On failure the stage stays as it was
     * and the error is shown in status.
     */
    private fun playTestTone() {
        if (job?.isActive == true) return
        fixLabel = null
        setToneBusy(true, activity.getString(R.string.Ib))
        // lifecycleScope ties the coroutine to the activity's lifecycle, so it is cancelled when
        // the activity is destroyed. The UI updates after runInterruptible run back in this
        // scope's context.
        val thisJob = activity.lifecycleScope.launch(start = CoroutineStart.LAZY) {
            // Captured so that the finally block can tell whether job still refers to this
            // coroutine.
            val current = coroutineContext[Job]
            try {
                // runInterruptible runs the blocking TestTone.play call on the dispatcher
                // Dispatchers.IO, and interrupts that thread if the job is cancelled.
                val result = runInterruptible(Dispatchers.IO) {
                    TestTone.play(settings)
                }
                lastBackend = result.backend
                showOutputResult(result)
                status.visibility = View.GONE
                stage = Stage.ASK
                render()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.text = activity.getString(R.string.Hb, e.message ?: e.javaClass.simpleName)
                status.visibility = View.VISIBLE
            } finally {
                // After cancelTone, or once a newer tone has replaced this one, job no longer
                // equals current. This coroutine then leaves the busy state and job to whoever
                // owns them now.
                if (job == current) {
                    setToneBusy(false, null)
                    job = null
                }
            }
        }
        // Stored so that the guard at the top and cancelTone can find the running tone. It is
        // stored before the start, because a tone that fails at once can end inside start().
        job = thisJob
        thisJob.start()
    }

    /**
     * Clears the busy state directly, because the cancelled coroutine's finally block sees job !=
     * current and skips it.
     */
    private fun cancelTone() {
        job?.cancel()
        job = null
        setToneBusy(false, null)
        status.visibility = View.GONE
    }

    /**
     * A null text leaves status untouched. Callers that end the busy state hide status themselves
     * when needed.
     */
    private fun setToneBusy(busy: Boolean, text: String?) {
        playCircle.isEnabled = !busy
        replay.isEnabled = !busy
        crackleReplay.isEnabled = !busy
        compactReplay.isEnabled = !busy
        if (text != null) {
            status.text = text
            status.visibility = View.VISIBLE
        }
    }

    /**
     * Picks one message in order: a non-null note wins first; then positive underruns with AAUDIO;
     * then positive underruns with the other backend; and otherwise the message naming the backend
     * that was used.
     */
    private fun showOutputResult(result: TestTone.Result) {
        val backendName = if (result.backend == TestTone.Backend.AAUDIO) "AAudio" else "AudioTrack"
        aaudioStatus.text = when {
            result.note != null -> activity.getString(R.string.Ab)
            result.underruns > 0 && result.backend == TestTone.Backend.AAUDIO -> activity.getString(R.string.Db)
            result.underruns > 0 -> activity.getString(R.string.Cb)
            else -> activity.getString(R.string.Bb, backendName)
        }
        aaudioStatus.visibility = View.VISIBLE
    }

    /**
     * Opening first reloads the switches from settings, so they reflect changes made on the main
     * panels. Scrolling to the top makes the swapped-in panel start at its first line.
     */
    private fun showAdvanced(open: Boolean) {
        advancedOpen = open
        if (open) updateAdvanced()
        render()
        if (!open) applyLayout()
        activity.findViewById<View>(R.id.B4)?.scrollTo(0, 0)
    }

    /**
     * The binding flag wraps only the switch assignments, so their listeners skip writing the same
     * values back to settings.
     */
    private fun updateAdvanced() {
        binding = true
        separateSwitch.isChecked = settings.separateChannels
        aaudioSwitch.isChecked = settings.useAaudio
        staticSwitch.isChecked = settings.staticAudio
        binding = false
        staticHint.visibility = if (settings.staticAudio) View.VISIBLE else View.GONE
        advancedTestOk.visibility = if (stage == Stage.DONE) View.VISIBLE else View.GONE
        updateChannelRows()
    }

    /**
     * With separate off, only the media row is shown and its label uses R.string.C. The three
     * button texts are always refreshed from their stored streams.
     */
    private fun updateChannelRows() {
        val separate = settings.separateChannels
        guidanceRow.visibility = if (separate) View.VISIBLE else View.GONE
        systemRow.visibility = if (separate) View.VISIBLE else View.GONE
        mediaLabel.text = if (separate) {
            activity.getString(R.string.H)
        } else {
            activity.getString(R.string.C)
        }
        mediaButton.text = AudioStreams.label(activity, settings.mediaStream)
        guidanceButton.text = AudioStreams.label(activity, settings.guidanceStream)
        systemButton.text = AudioStreams.label(activity, settings.systemStream)
    }

    /**
     * Uses the same flag as updateChannelRows, so the picker title matches the visible row label.
     */
    private fun mediaPickerTitleRes(): Int = if (settings.separateChannels) R.string.H else R.string.E

    /**
     * Wires one channel row. The lambdas read settings at click time, so the dialog preselects the
     * stored stream. After a pick, the chosen index goes through AudioStreams.streamAt before save,
     * and the button text is re-read from settings.
     */
    private fun bindChannelRow(
        button: MaterialButton,
        testButton: MaterialButton,
        title: () -> String,
        currentStream: () -> Int,
        save: (Int) -> Unit
    ) {
        button.text = AudioStreams.label(activity, currentStream())
        button.setOnClickListener {
            MaterialAlertDialogBuilder(activity, R.style.c)
                .setTitle(activity.getString(R.string.W, title()))
                .setSingleChoiceItems(
                    AudioStreams.labels(activity),
                    AudioStreams.indexOf(activity, currentStream())
                ) { dialog, which ->
                    save(AudioStreams.streamAt(activity, which))
                    button.text = AudioStreams.label(activity, currentStream())
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.I1, null)
                .show()
        }
        testButton.setOnClickListener {
            AudioStreams.beep(activity, currentStream())
        }
    }

    /**
     * Writes only when the mode actually changes, so tapping the card that is already selected
     * leaves focusModeDetected untouched. The cards are refreshed in both cases.
     */
    private fun selectFocusMode(mode: AudioFocus.Mode) {
        if (settings.focusMode != mode) {
            settings.focusMode = mode
            settings.focusModeDetected = false
        }
        updateFocusCards()
    }

    /**
     * Syncs the radio buttons with the stored mode and colors the selected card with a stroke and
     * fill that differ from the other two.
     */
    private fun updateFocusCards() {
        val mode = settings.focusMode
        focusAlways.isChecked = mode == AudioFocus.Mode.ALWAYS
        focusNever.isChecked = mode == AudioFocus.Mode.NEVER
        focusAuto.isChecked = mode == AudioFocus.Mode.AUTO

        val selectedStroke = colorAttr(com.google.android.material.R.attr.colorPrimary)
        val defaultStroke = colorAttr(com.google.android.material.R.attr.colorOnSurface)
        val selectedFill = ContextCompat.getColor(activity, R.color.P)
        val defaultFill = ContextCompat.getColor(activity, R.color.O)

        listOf(
            focusAlwaysCard to (mode == AudioFocus.Mode.ALWAYS),
            focusNeverCard to (mode == AudioFocus.Mode.NEVER),
            focusAutoCard to (mode == AudioFocus.Mode.AUTO)
        ).forEach { (cardView, selected) ->
            cardView.strokeColor = if (selected) selectedStroke else defaultStroke
            cardView.setCardBackgroundColor(if (selected) selectedFill else defaultFill)
        }
    }

    /**
     * Applies one stream to the media, guidance and system channels, and turns off both the
     * separate and the AAudio settings. It mirrors those into the switches under binding, so the
     * listeners do not write again, and then ends the step in DONE with the row's label on the
     * chip.
     */
    private fun chooseStream(row: StreamRow) {
        settings.mediaStream = row.stream
        settings.guidanceStream = row.stream
        settings.systemStream = row.stream
        settings.separateChannels = false
        settings.useAaudio = false
        binding = true
        separateSwitch.isChecked = false
        aaudioSwitch.isChecked = false
        binding = false
        aaudioStatus.visibility = View.GONE
        fixLabel = activity.getString(row.labelRes)
        standardFix = false
        updateChannelRows()
        stage = Stage.DONE
        render()
    }

    /**
     * Switches AAudio off only when the last tone used it. standardFix is set in both cases, so
     * the chip shows the standard-fix text.
     */
    private fun onCrackle() {
        crackleWasAaudio = lastBackend == TestTone.Backend.AAUDIO
        if (crackleWasAaudio) {
            settings.useAaudio = false
            binding = true
            aaudioSwitch.isChecked = false
            binding = false
            aaudioStatus.visibility = View.GONE
        }
        standardFix = true
        stage = Stage.CRACKLE
        render()
    }

    /**
     * Falls back to root's size when the scroll container is unmeasured, and does nothing if
     * neither has a size. The size is stored even while the advanced panel is open, so the layout
     * listener does not fire again for it.
     */
    private fun applyLayout() {
        val scroll = activity.findViewById<View>(R.id.B4)
        val scrollW = if (scroll.width > 0) scroll.width else root.width
        val scrollH = if (scroll.height > 0) scroll.height else root.height
        if (scrollW <= 0 || scrollH <= 0) return

        val w = (scrollW / density).toInt()
        val h = (scrollH / density).toInt()
        lastWidthDp = w
        lastHeightDp = h
        tier = detectTier(w, h)
        // With the advanced panel open only the tier is kept current. render has already sized
        // that panel.
        if (advancedOpen) return

        // LARGE and MEDIUM put the intro and the card side by side.
        val wide = tier == Tier.LARGE || tier == Tier.MEDIUM
        // Short but wide viewports lay the panel contents out in rows.
        val tightSplit = (tier == Tier.SHORT || tier == Tier.TINY) && w >= 420

        (scroll as? ScrollView)?.isFillViewport = wide

        main.orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        root.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            if (wide) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
        )
        main.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            if (wide) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // Weights 1 and 2 split the width one third to two thirds. For example, a 900dp width
        // gives about 300dp of intro and 600dp of card, less the 24dp gap.
        intro.layoutParams = LinearLayout.LayoutParams(
            if (wide) 0 else LinearLayout.LayoutParams.MATCH_PARENT,
            if (wide) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
            if (wide) 1f else 0f
        )

        val cardLp = LinearLayout.LayoutParams(
            if (wide) 0 else LinearLayout.LayoutParams.MATCH_PARENT,
            if (wide) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
            if (wide) 2f else 0f
        )
        if (wide) {
            MarginLayoutParamsCompat.setMarginStart(cardLp, dp(24))
        } else {
            cardLp.topMargin = dp(10)
        }
        card.layoutParams = cardLp

        introSpacer.visibility = if (wide) View.VISIBLE else View.GONE
        moreBottom.visibility = if (wide) View.VISIBLE else View.GONE
        moreInline.visibility = if (wide) View.GONE else View.VISIBLE
        // TINY hides the stage headers and puts the stage title into the top title instead.
        // compactReplay then gives the ASK stage its replay button.
        compactReplay.visibility = if (tier == Tier.TINY && stage == Stage.ASK) View.VISIBLE else View.GONE
        askHeader.visibility = if (tier == Tier.TINY) View.GONE else View.VISIBLE
        doneTitle.visibility = if (tier == Tier.TINY) View.GONE else View.VISIBLE
        silentTitle.visibility = if (tier == Tier.TINY) View.GONE else View.VISIBLE
        crackleTitle.visibility = if (tier == Tier.TINY) View.GONE else View.VISIBLE

        // The chip needs the DONE stage and enough room. For example, PORTRAIT at 599dp height
        // hides it and at 600dp shows it, while SHORT and TINY never show it.
        val chipVisible = stage == Stage.DONE && tier != Tier.TINY && tier != Tier.SHORT &&
            (tier != Tier.PORTRAIT || h >= 600)
        chip.visibility = if (chipVisible) View.VISIBLE else View.GONE
        // Outside the side-by-side layout the description only stays where there is room for it.
        val descVisible = wide ||
            (tier == Tier.PORTRAIT && (stage == Stage.IDLE || h >= 700)) ||
            (tier == Tier.SHORT && stage == Stage.IDLE && w >= 640)
        desc.visibility = if (descVisible) View.VISIBLE else View.GONE
        // Only TINY swaps in the stage-specific title, since it hides each panel's own header.
        title.text = when {
            tier == Tier.TINY -> activity.getString(stageTitleRes())
            else -> activity.getString(R.string.Jb)
        }
        title.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            when (tier) {
                Tier.LARGE -> 32f
                Tier.MEDIUM -> 24f
                Tier.SHORT -> 20f
                Tier.TINY -> 17f
                Tier.PORTRAIT -> 26f
            }
        )
        desc.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            when (tier) {
                Tier.LARGE -> 16f
                Tier.MEDIUM -> 14f
                Tier.SHORT -> 13f
                Tier.TINY -> 12f
                Tier.PORTRAIT -> 14f
            }
        )
        chipText.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            when (tier) {
                Tier.LARGE -> 15f
                Tier.MEDIUM -> 14f
                Tier.SHORT -> 13f
                Tier.TINY -> 12f
                Tier.PORTRAIT -> 13f
            }
        )

        // TINY drops to 6dp below 120dp of height. The same cut-off sets veryTight in
        // applyDoneLayout.
        val cardPadding = when (tier) {
            Tier.LARGE -> 30
            Tier.MEDIUM -> 20
            Tier.SHORT -> 10
            Tier.TINY -> if (lastHeightDp < 120) 6 else 8
            Tier.PORTRAIT -> 4
        }
        cardContent.setPadding(dp(cardPadding), dp(cardPadding), dp(cardPadding), dp(cardPadding))
        cardContent.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            if (wide) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
        )
        card.radius = dp(
            when (tier) {
                Tier.LARGE -> 28
                Tier.MEDIUM -> 22
                Tier.SHORT -> 18
                Tier.TINY -> 14
                Tier.PORTRAIT -> 20
            }
        ).toFloat()

        // Side by side, each stage panel gets height 0 with weight 1, so the single visible panel
        // fills the card's height. Stacked, the panels wrap their content.
        listOf(idle, ask, silent, crackle, done).forEach { sub ->
            sub.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                if (wide) 0 else LinearLayout.LayoutParams.WRAP_CONTENT,
                if (wide) 1f else 0f
            )
        }
        // These helpers read tier and stage, so they must run after tier is updated above.
        applyIdleLayout(tightSplit)
        applyAskLayout(tightSplit)
        applySilentLayout(tightSplit, w)
        applyDoneLayout(tightSplit, w)
        applyFocusTexts()
        applyAnswerTexts()
    }

    /**
     * tightSplit puts the play circle beside its label, and otherwise it is stacked above.
     */
    private fun applyIdleLayout(tightSplit: Boolean) {
        // Horizontal row in the tight split, stacked otherwise.
        idle.orientation = if (tightSplit) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        idle.gravity = if (tightSplit) Gravity.CENTER_VERTICAL else Gravity.CENTER

        val circleSize = when {
            tightSplit -> 56
            tier == Tier.LARGE -> 112
            tier == Tier.MEDIUM -> 92
            tier == Tier.PORTRAIT -> 104
            else -> 72
        }
        playCircle.layoutParams = LinearLayout.LayoutParams(dp(circleSize), dp(circleSize)).apply {
            if (tightSplit) MarginLayoutParamsCompat.setMarginEnd(this, dp(14))
        }
        // Half the size as corner radius turns the square button into a circle. The icon takes
        // 40%, for example 112dp gives 44dp after truncation.
        playCircle.cornerRadius = dp(circleSize / 2)
        playCircle.iconSize = dp((circleSize * 0.4f).toInt())
        playLabel.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            when {
                tightSplit -> 16f
                tier == Tier.LARGE -> 22f
                tier == Tier.MEDIUM -> 19f
                tier == Tier.PORTRAIT -> 20f
                else -> 17f
            }
        )
        playSub.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            when {
                tightSplit -> 12f
                tier == Tier.LARGE -> 15f
                else -> 14f
            }
        )
        // The tight split drops the sub-description; SHORT drops it on low
        // viewports once the test has started.
        val hideSub = tightSplit || (tier == Tier.SHORT && lastHeightDp < 360 && stage != Stage.IDLE)
        playSub.visibility = if (hideSub) View.GONE else View.VISIBLE

        playLabel.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            if (tightSplit) MarginLayoutParamsCompat.setMarginEnd(this, 0)
        }
    }

    /**
     * In tightSplit the three answers share one row with equal weights and 6dp gaps. Otherwise
     * they stack full width with 8dp between them.
     */
    private fun applyAskLayout(tightSplit: Boolean) {
        val titleSize = when (tier) {
            Tier.LARGE -> 22f
            Tier.MEDIUM -> 19f
            Tier.SHORT -> 17f
            Tier.TINY -> 14f
            Tier.PORTRAIT -> 19f
        }
        askTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize)

        // The answers' top margin is 0 in tightSplit, 4dp in PORTRAIT and 12dp otherwise.
        answers.orientation = if (tightSplit) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        (answers.layoutParams as LinearLayout.LayoutParams).topMargin = if (tightSplit) 0 else dp(
            if (tier == Tier.PORTRAIT) 4 else 12
        )

        val answerSize = when (tier) {
            Tier.LARGE -> 16f
            Tier.MEDIUM -> 15f
            Tier.SHORT -> 13f
            Tier.TINY -> 13f
            Tier.PORTRAIT -> 15f
        }
        listOf(answerOk, answerSilent, answerCrackle).forEachIndexed { index, button ->
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, answerSize)
            button.layoutParams = LinearLayout.LayoutParams(
                if (tightSplit) 0 else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                if (tightSplit) 1f else 0f
            ).apply {
                if (tightSplit) {
                    if (index > 0) MarginLayoutParamsCompat.setMarginStart(this, dp(6))
                } else {
                    if (index > 0) topMargin = dp(8)
                }
            }
            // In tightSplit the minimum height is 48dp, whatever the tier.
            button.minHeight = dp(
                when {
                    tightSplit -> 48
                    tier == Tier.LARGE -> 64
                    tier == Tier.MEDIUM -> 56
                    tier == Tier.PORTRAIT -> 46
                    else -> 50
                }
            )
            // Strip the MaterialButton's internal top/bottom inset.
            button.insetTop = 0
            button.insetBottom = 0
            button.iconSize = dp(if (tightSplit) 20 else 24)
            button.iconPadding = dp(if (tightSplit) 6 else 10)
            // Only the horizontal padding changes, and the current vertical padding is kept.
            button.setPadding(
                dp(if (tightSplit) 8 else 16),
                button.paddingTop,
                dp(if (tightSplit) 8 else 16),
                button.paddingBottom
            )
        }
    }

    /**
     * Sizes the silent panel's texts and arranges the four stream cards in one column or a
     * two-by-two grid.
     */
    private fun applySilentLayout(tightSplit: Boolean, w: Int) {
        silentHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tightSplit) 12f else 14f)
        silentHelp.visibility = if (tier == Tier.SHORT || tier == Tier.TINY) View.GONE else View.VISIBLE
        silentTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tightSplit) 17f else 20f)

        // The wide tiers need at least 900dp for two columns. The others need tightSplit and at
        // least 460dp, so a tight split between 420 and 459dp still uses one column.
        val twoCol = if (tier == Tier.LARGE || tier == Tier.MEDIUM) w >= 900 else tightSplit && w >= 460
        streamRow1.orientation = if (twoCol) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        streamRow2.orientation = if (twoCol) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        streamRows.forEachIndexed { index, row ->
            row.name.text = activity.getString(row.labelRes)
            // Only the music row gets a subtitle, and the other rows get empty text.
            row.sub.text = if (row.stream == AudioManager.STREAM_MUSIC) {
                activity.getString(R.string.Fb)
            } else {
                ""
            }
            row.name.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                when (tier) {
                    Tier.LARGE -> 18f
                    Tier.MEDIUM -> 16f
                    Tier.SHORT -> 14f
                    Tier.TINY -> 14f
                    Tier.PORTRAIT -> 15f
                }
            )
            row.sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            row.sub.visibility = if (tier == Tier.LARGE || tier == Tier.MEDIUM || tier == Tier.PORTRAIT) View.VISIBLE else View.GONE
            row.use.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tightSplit) 12f else 14f)
            row.card.getChildAt(0)?.let { child ->
                child.setPadding(
                    child.paddingLeft,
                    if (tightSplit) 0 else dp(6),
                    child.paddingRight,
                    if (tightSplit) 0 else dp(6)
                )
            }
            // The play and use targets stay 44dp high in every tier.
            row.play.layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
            row.use.minHeight = dp(44)
            row.card.layoutParams = LinearLayout.LayoutParams(
                if (twoCol) 0 else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                if (twoCol) 1f else 0f
            ).apply {
                if (twoCol) {
                    if (index % 2 == 0) MarginLayoutParamsCompat.setMarginEnd(this, dp(4)) else MarginLayoutParamsCompat.setMarginStart(this, dp(4))
                    if (index >= 2) topMargin = dp(8)
                } else {
                    if (index > 0) topMargin = dp(8)
                }
            }
        }
    }

    /**
     * Sizes the focus section of the DONE panel. veryTight uses the same 120dp cut-off as the TINY
     * card padding.
     */
    private fun applyDoneLayout(tightSplit: Boolean, w: Int) {
        val veryTight = lastHeightDp < 120
        focusContext.visibility = if (veryTight || tier == Tier.TINY) View.GONE else View.VISIBLE
        focusContext.setText(if (tightSplit) R.string.mb else R.string.lb)
        focusContext.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tightSplit) 12f else 14f)
        doneTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tightSplit) 17f else 20f)

        // tightSplit already requires w ≥ 420, so twoCol always equals tightSplit here.
        val twoCol = tightSplit && w >= 420
        focusGroup.orientation = if (twoCol) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        listOf(focusAlwaysCard, focusNeverCard, focusAutoCard).forEachIndexed { index, cardView ->
            cardView.layoutParams = LinearLayout.LayoutParams(
                if (twoCol) 0 else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                if (twoCol) 1f else 0f
            ).apply {
                if (twoCol) {
                    if (index > 0) MarginLayoutParamsCompat.setMarginStart(this, dp(6))
                } else {
                    if (index > 0) topMargin = dp(8)
                }
            }
            // Very short viewports trim the in-card padding to 4dp.
            val child = cardView.getChildAt(0)
            // Padding is trimmed only when veryTight. Otherwise the child's current padding is
            // left as it is.
            if (child != null && veryTight) {
                child.setPadding(child.paddingLeft, dp(4), child.paddingRight, dp(4))
            }
        }
        val titleSp = if (tightSplit) 13f else 15f
        focusAlwaysTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp)
        focusNeverTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp)
        focusAutoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp)
        val hintSp = if (tightSplit) 11f else 12f
        for (hint in listOf(focusAlwaysHint, focusNeverHint, focusAutoHint)) {
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, hintSp)
        }
    }

    /**
     * SHORT and TINY use the shorter strings and hide the always and never hints. Only TINY hides
     * the auto hint too.
     */
    private fun applyFocusTexts() {
        val shortText = tier == Tier.SHORT || tier == Tier.TINY
        val veryShort = tier == Tier.TINY
        focusAlwaysTitle.setText(if (shortText) R.string.rb else R.string.ob)
        focusNeverTitle.setText(R.string.wb)
        focusAutoTitle.setText(if (shortText) R.string.vb else R.string.sb)
        focusAlwaysHint.setText(if (shortText) R.string.qb else R.string.pb)
        focusNeverHint.setText(if (shortText) R.string.yb else R.string.xb)
        focusAutoHint.setText(
            when {
                veryShort -> R.string.zb
                shortText -> R.string.ub
                else -> R.string.tb
            }
        )
        focusAlwaysHint.visibility = if (shortText) View.GONE else View.VISIBLE
        focusNeverHint.visibility = if (shortText) View.GONE else View.VISIBLE
        focusAutoHint.visibility = if (veryShort) View.GONE else View.VISIBLE
    }

    /**
     * SHORT and TINY swap each answer button to its shorter string variant.
     */
    private fun applyAnswerTexts() {
        val shortText = tier == Tier.SHORT || tier == Tier.TINY
        answerOk.setText(if (shortText) R.string.bb else R.string.ab)
        answerSilent.setText(if (shortText) R.string.db else R.string.cb)
        answerCrackle.setText(if (shortText) R.string.Za else R.string.Ya)
    }

    /**
     * Gives the top title its text in TINY. For CRACKLE it uses the same backend-dependent strings
     * as render.
     */
    @StringRes
    private fun stageTitleRes(): Int = when (stage) {
        Stage.IDLE -> R.string.Jb
        Stage.ASK -> R.string.Eb
        Stage.SILENT -> R.string.Gb
        Stage.CRACKLE -> if (crackleWasAaudio) R.string.jb else R.string.kb
        Stage.DONE -> R.string.nb
    }

    /**
     * For example, landscape at 1280x480dp gives LARGE, at 800x250dp gives SHORT, and at 800x200dp
     * gives TINY. Portrait at 600dp width gives PORTRAIT, while portrait at 1000dp width falls
     * through to the height checks.
     */
    private fun detectTier(w: Int, h: Int): Tier {
        val isPortrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        if (isPortrait && w < 900) return Tier.PORTRAIT
        return when {
            h >= 420 -> Tier.LARGE
            h >= 300 -> Tier.MEDIUM
            h >= 220 -> Tier.SHORT
            else -> Tier.TINY
        }
    }

    /**
     * resolveAttribute follows references. When the attribute resolves to a resource id, that id
     * goes through ContextCompat.getColor, and otherwise typed.data holds the color value directly.
     */
    private fun colorAttr(attr: Int): Int {
        val typed = TypedValue()
        activity.theme.resolveAttribute(attr, typed, true)
        return if (typed.resourceId != 0) {
            ContextCompat.getColor(activity, typed.resourceId)
        } else {
            typed.data
        }
    }

    /**
     * Truncates toward zero. At density 1.5, 6dp gives 9px and 7dp gives 10px, from 10.5.
     */
    private fun dp(value: Int): Int = (value * density).toInt()

    /**
     * Bundle keys for save and restore. Each carries a prefix so it does not clash with other
     * entries in the same bundle.
     */
    companion object {
        private const val KEY_STAGE = "onb_audio_stage"
        private const val KEY_ADVANCED = "onb_audio_advanced"
        private const val KEY_STANDARD_FIX = "onb_audio_standard_fix"
        private const val KEY_CRACKLE_WAS_AAUDIO = "onb_audio_crackle_was_aaudio"
        private const val KEY_FIX_LABEL = "onb_audio_fix_label"
    }
}
