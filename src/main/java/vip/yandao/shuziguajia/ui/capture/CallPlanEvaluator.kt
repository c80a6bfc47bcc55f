/*
 * Wraps the strategy engine so callers may pass a missing device profile; the engine is consulted
 * only once a profile exists.
 */
package vip.yandao.shuziguajia.ui.capture

import vip.yandao.shuziguajia.service.callcapture.CallCapturePlan
import vip.yandao.shuziguajia.service.callcapture.CallCaptureStrategyEngine
import vip.yandao.shuziguajia.service.callcapture.CallType
import vip.yandao.shuziguajia.service.callcapture.DeviceCaptureProfile

/**
 * 根据通话类型、设备档案和两个文件夹是否已设置计算通话录音方案；档案为空时返回 null。
 */
internal class CallPlanEvaluator {
    operator fun invoke(
        type: CallType,
        profile: DeviceCaptureProfile?,
        callRecordingFolderSet: Boolean,
        screenRecordingFolderSet: Boolean,
    ): CallCapturePlan? =
        profile?.let {
            // Both folder flags are passed through unchanged, call recording first, then screen
            // recording.
            CallCaptureStrategyEngine.evaluate(type, it, callRecordingFolderSet, screenRecordingFolderSet)
        }
}
