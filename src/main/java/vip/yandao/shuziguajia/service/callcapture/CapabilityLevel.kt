package vip.yandao.shuziguajia.service.callcapture

/**
 * Each capability gets its own level. In the engine, NOT_APPLICABLE marks call-recording fusion on
 * non-PSTN calls.
 */
enum class CapabilityLevel {
    /** Verified to work on this device/state. */
    YES,
    /** Expected to work but not yet device-tested. */
    YES_PENDING_TEST,
    /** Cannot tell without running a probe session first. */
    PROBE_REQUIRED,
    /** Verified (or known) not to work on this device/ROM right now. */
    NOT_AVAILABLE,
    /** Requires OS privileges the app does not have. */
    PRIVILEGED_ONLY,
    /** Conceptually inapplicable here (e.g. PSTN-specific capability on a VoIP call). */
    NOT_APPLICABLE,
}
