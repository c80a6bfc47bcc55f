/*
 * Holds teen-mode settings and today's usage, and decides whether use is blocked now: a parent
 * unlock is checked first, then the curfew, then daily time.
 */
package vip.yandao.shuziguajia.store

data class TeenModeState(
    val enabled: Boolean,
    val pinSet: Boolean,
    val dailyLimitMin: Int,
    val usedMsToday: Long,
    val usageDate: String,
    /** 家长临时解封时间戳（ms），未到则生效 */
    val parentUnlockUntil: Long = 0,
) {
    /**
     * A 30-minute limit with 1,860,000 ms used gives -60,000, which blockedAt reports as the daily
     * limit.
     */
    val remainingMsToday: Long get() = dailyLimitMin * 60_000L - usedMsToday

    /** 当前是否因青少年模式而不可用（按时段 / 时长）；null 代表可用 */
    fun blockedAt(hourOfDay: Int, nowMs: Long = System.currentTimeMillis()): TeenBlockReason? {
        if (nowMs < parentUnlockUntil) return null
        if (hourOfDay >= 22 || hourOfDay < 6) return TeenBlockReason.CURFEW
        if (remainingMsToday <= 0) return TeenBlockReason.DAILY_LIMIT
        return null
    }
}
