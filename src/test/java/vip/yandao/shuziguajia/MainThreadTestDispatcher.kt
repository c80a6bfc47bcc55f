@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package vip.yandao.shuziguajia

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * The compose rule's dispatcher for the app's compositions. On the main thread it runs a
 * continuation at once, and one resumed inside it right after, as the rule's own unconfined
 * dispatcher does. One resumed from another thread (a flow that the app sets on a worker thread, a
 * DataStore emission) is posted to the main thread, as Android's UI dispatcher does: the unconfined
 * one would recompose and touch the views on that worker thread, beside the main thread.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainThreadTestDispatcher : TestDispatcher() {
    private val unconfined = UnconfinedTestDispatcher()
    private val queued = ArrayDeque<Runnable>()
    private var running = false

    override val scheduler get() = unconfined.scheduler

    // Always: the rule wraps a continuation in this dispatcher only where it says so, and it
    // says so on the main thread, where the compositions suspend.
    override fun isDispatchNeeded(context: CoroutineContext) = true

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post(block)
            return
        }
        queued.addLast(block)
        if (running) return
        running = true
        try {
            while (queued.isNotEmpty()) queued.removeFirst().run()
        } finally {
            running = false
        }
    }
}
