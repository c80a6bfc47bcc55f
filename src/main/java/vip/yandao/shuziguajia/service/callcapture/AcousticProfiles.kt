package vip.yandao.shuziguajia.service.callcapture

import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor

/**
 * Acoustic-processing effects for the call-recording path (CALL_NORMAL /
 * CALL_EVIDENCE sources), attached via the [android.media.audiofx] API.
 *
 * ## Evidence-mode principle
 *
 * CALL_EVIDENCE mode **never enables** AEC/NS/AGC: the recording is kept
 * free of DSP post-processing.
 *
 * CALL_NORMAL mode opts in to AEC + NS + AGC. Availability is device-
 * dependent; we call [AcousticEchoCanceler.isAvailable] etc. before
 * instantiating and only call methods on actually created effects.
 *
 * ## Profiles
 *
 * | Profile | AEC | NS | AGC |
 * |---------|----|----|----|
 * | [Profile.CALL_NORMAL] | on | on | on |
 * | [Profile.CALL_EVIDENCE] | off | off | off |
 */
object AcousticProfiles {
    /** User-facing profile; maps to [Settings] via [settingsFor]. */
    enum class Profile { CALL_EVIDENCE, CALL_NORMAL }

    /**
     * Resolved boolean toggles for a specific profile.
     *
     * @property aec  AcousticEchoCanceler enabled.
     * @property ns   NoiseSuppressor enabled.
     * @property agc  AutomaticGainControl enabled.
     */
    data class Settings(
        val aec: Boolean,
        val ns: Boolean,
        val agc: Boolean,
        /** @property noteKey L10n string-key describing the profile. */
        val noteKey: String
    )

    /** Pure mapping from [Profile] to [Settings]. */
    fun settingsFor(profile: Profile): Settings = when (profile) {
        /**
         * Every flag is false, so the evidence recording gets no AEC, NS or AGC processing.
         */
        Profile.CALL_EVIDENCE ->
            Settings(
                aec = false,
                ns = false,
                agc = false,
                noteKey = "cap_acoustic_evidence_note"
            )
        Profile.CALL_NORMAL ->
            Settings(
                aec = true,
                ns = true,
                agc = true,
                noteKey = "cap_acoustic_normal_note"
            )
    }

    /**
     * Snapshot of which effect classes are globally available on this
     * device.
     */
    data class DspSupport(
        val aec: Boolean,
        val ns: Boolean,
        val agc: Boolean
    ) {
        /**
         * True when at least one of the three effect types reports availability.
         */
        val anyAvailable: Boolean get() = aec || ns || agc
    }

    /**
     * Pure probe — no AudioRecord needed. Returns the static
     * [isAvailable] getters from Android's audiofx classes.
     */
    fun hasEffects(): DspSupport = DspSupport(
        aec = AcousticEchoCanceler.isAvailable(),
        ns = NoiseSuppressor.isAvailable(),
        agc = AutomaticGainControl.isAvailable()
    )

    /**
     * Outcome of attempting to attach effects: holds the live effect
     * instances so the capturer can release them at session close.
     */
    class Applied(val effects: List<AudioEffect>) {
        fun release() {
            // Each release is wrapped, so one throwing effect does not stop the rest from being
            // released. Failures are discarded.
            effects.forEach { runCatching { it.release() } }
        }
    }

    /**
     * Build & enable effects for [rec] under [profile]. Returns an
     * [Applied] holder so the caller can release at teardown.
     */
    fun apply(rec: AudioRecord, profile: Profile): Applied {
        val s = settingsFor(profile)
        // Effects bind to this session id, so they act only on audio captured by rec.
        val sessionId = rec.audioSessionId
        val owned = mutableListOf<AudioEffect>()

        // AEC.
        if (s.aec && AcousticEchoCanceler.isAvailable()) {
            // create can return null even after isAvailable is true. That effect is then skipped,
            // and owned holds fewer entries.
            AcousticEchoCanceler.create(sessionId)?.let { e ->
                e.enabled = true
                // Everything added here belongs to the returned Applied and must be freed through
                // its release.
                owned.add(e)
            }
        }
        if (s.ns && NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(sessionId)?.let { e ->
                e.enabled = true
                owned.add(e)
            }
        }
        if (s.agc && AutomaticGainControl.isAvailable()) {
            AutomaticGainControl.create(sessionId)?.let { e ->
                e.enabled = true
                owned.add(e)
            }
        }
        // Effects the profile leaves off are still created and
        // explicitly disabled.
        if (!s.aec && AcousticEchoCanceler.isAvailable()) {
            // The on and off branches for one effect exclude each other, so each effect type is
            // created at most once per call.
            AcousticEchoCanceler.create(sessionId)?.let { e ->
                e.enabled = false
                owned.add(e)
            }
        }
        if (!s.ns && NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(sessionId)?.let { e ->
                e.enabled = false
                owned.add(e)
            }
        }
        if (!s.agc && AutomaticGainControl.isAvailable()) {
            AutomaticGainControl.create(sessionId)?.let { e ->
                e.enabled = false
                owned.add(e)
            }
        }
        // This may be empty when the device offers none of the effects. Its release then does
        // nothing.
        return Applied(owned)
    }
}
