/*
 * The onboarding screen: it shows the audio-check page and hands it the activity's lifecycle.
 */
package com.evtavan.openheadunit.main

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.evtavan.openheadunit.R

import z1.AppSettings

/**
 * Owns one OnboardingAudioStep, built in onCreate, and forwards the lifecycle callbacks to it, so
 * every later callback relies on onCreate having set audioStep.
 */
class OnboardingActivity : AppCompatActivity() {

    private lateinit var audioStep: OnboardingAudioStep

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding_activity)
        audioStep = OnboardingAudioStep(this, AppSettings(this), findViewById(R.id.onboarding_audio))
        // Binding comes before restore so that restored state lands on views that are already
        // wired, and onShown runs last, on the restored page.
        audioStep.bind()
        audioStep.restore(savedInstanceState)
        audioStep.onShown()
    }

    override fun onPause() {
        super.onPause()
        // A tone that is still playing is stopped here, and the page leaves its busy state.
        audioStep.onPause()
    }

    override fun onStop() {
        super.onStop()
        audioStep.onHidden()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        audioStep.save(outState)
    }

    override fun onDestroy() {
        // The step is released before the activity's own teardown runs.
        audioStep.release()
        super.onDestroy()
    }
}
