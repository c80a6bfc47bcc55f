/*
 * Writes one test result into the verified profile, then reloads the profile so observers of the
 * view model's profile see the update.
 */
package vip.yandao.shuziguajia.ui.capture

import vip.yandao.shuziguajia.service.callcapture.DeviceCaptureProfile

/**
 * 记录系统录音测试的结果（成功 / 失败）到已验证的设备档案，
 * 然后重新加载档案到 [CaptureViewModel.profile]。
 */
internal class ConfirmSystemRecorderTest(
    private val ok: Boolean,
    private val viewModel: CaptureViewModel,
) {
    operator fun invoke() {
        // Both recorded fields receive this same outcome string.
        val outcome = if (ok) "TESTED_OK" else "TESTED_FAIL"
        val ctx = viewModel.app
        // 其余参数保持默认值
        DeviceCaptureProfile.recordVerified(
            context = ctx,
            systemScreenRecorderCallAudioTested = outcome,
            systemRecorder = outcome,
        )
        // Reloading happens after recordVerified so the read follows the write.
        viewModel.profile.value = DeviceCaptureProfile.loadOrProbe(ctx)
    }
}
