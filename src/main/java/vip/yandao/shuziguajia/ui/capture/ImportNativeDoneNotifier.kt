/*
 * Delivers whatever the shared error reference holds at call time, not at construction time.
 */
package vip.yandao.shuziguajia.ui.capture

import kotlin.jvm.internal.Ref

/**
 * 系统录音导入结束时把错误文本交给 onDone；成功时错误文本为 null。
 */
internal class ImportNativeDoneNotifier(
    private val onDone: (String?) -> Unit,
    private val err: Ref.ObjectRef<String>,
) {
    operator fun invoke() = onDone(err.element)
}
