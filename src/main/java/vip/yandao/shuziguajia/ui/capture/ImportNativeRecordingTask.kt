/*
 * Imports one native call recording as audio evidence and selects it for merging; the cleanup in
 * finally runs whether the import succeeds or fails.
 */
package vip.yandao.shuziguajia.ui.capture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.yandao.shuziguajia.service.callcapture.NativeCallRecordingProvider
import vip.yandao.shuziguajia.service.callcapture.NativeRecordingCandidate

/**
 * 导入系统通话录音。探测时长、登记为音频证据，并预选为融合录音
 * （MergeAudioSelection）。结束后清除忙碌状态、刷新，并在主线程把错误文本交给 onDone。
 */
internal class ImportNativeRecordingTask(
    private val candidate: NativeRecordingCandidate,
    private val viewModel: CaptureViewModel,
    private val onDone: (String?) -> Unit,
) {
    suspend operator fun invoke(): Unit {
        var err: String? = null
        try {
            // Zero or negative durations count as unknown and trigger a probe of the file.
            val durationMs = candidate.durationMs.takeIf { it > 0 }
                ?: NativeCallRecordingProvider.probeDurationMs(viewModel.app, candidate.uri)
            // The extension is the text after the last dot, lowercased: "Call.MP3" gives "mp3",
            // while a name without a dot gives "m4a".
            val item = viewModel.importUriToVault(
                candidate.uri,
                candidate.displayName.substringAfterLast('.', "m4a").lowercase(),
                "IMPORTED_AUDIO",
                candidate.mime.ifEmpty { "audio/*" },
                durationMs,
                candidate.lastModifiedMs,
                "source=${candidate.source} name=${candidate.displayName}",
            )
            viewModel.mergeAudio.value = CaptureViewModel.MergeAudioSelection(
                item.evidenceId, durationMs, candidate.lastModifiedMs, candidate.displayName,
            )
        } catch (e: Exception) {
            // An exception with no message reports its simple class name.
            err = e.message ?: e.javaClass.simpleName
        } finally {
            viewModel.importBusy.value = false
            viewModel.refresh()
            // Only onDone is moved to the main thread.
            withContext(Dispatchers.Main) { onDone(err) }
        }
    }
}
