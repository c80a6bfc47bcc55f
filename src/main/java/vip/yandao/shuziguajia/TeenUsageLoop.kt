package vip.yandao.shuziguajia

import kotlinx.coroutines.delay

/** Teen Mode 时长累计：前台可见时每 30s 累计一次。 */
internal suspend fun teenUsageLoop(activity: MainActivity) {
    while (true) {
        delay(30_000L)
        // Each flush restarts the interval, so time is saved in 30s slices.
        if (activity.teenResumed) activity.flushTeenUsage()
    }
}
