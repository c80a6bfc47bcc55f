/*
 * Builds a lazy-list item that prints stream details from a MediaProbeInfo: a caption, a line for
 * the first video stream, one numbered line per audio track, and a red note when there are no
 * audio tracks. It holds no state and reads only the object passed in.
 */
package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.yandao.shuziguajia.api.MediaProbeInfo
import vip.yandao.shuziguajia.api.ProbeStream

/**
 * 文件流信息块——电脑端 ffprobe 结果：首条视频流、各音轨，无音轨时给出提示。
 */
internal fun ProbeInfoItem(pr: MediaProbeInfo): @Composable LazyItemScope.() -> Unit = {
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(
            text = "文件流信息（电脑 ffprobe）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(4.dp))
        // Only the first video stream is shown, and an empty video list adds no line.
        pr.video.firstOrNull()?.let { v: ProbeStream ->
            val codec = v.codec.uppercase()
            // A missing width or height shows as "?", so width 1920 with no height gives "1920×?".
            val res = "${v.width ?: "?"}×${v.height ?: "?"}"
            val fpsStr = v.fps?.let { " ${it}fps" } ?: ""
            val hdr = if (v.hdr) " HDR" else ""
            // Bit depth is labelled only above 8, so a 10-bit stream adds " 10bit" and an 8-bit
            // one adds nothing.
            val bit = if (v.bitDepth > 8) " ${v.bitDepth}bit" else ""
            Text(text = "视频：$codec $res$fpsStr$hdr$bit", fontSize = 12.sp)
        }
        pr.audio.forEachIndexed { idx: Int, a: ProbeStream ->
            val codec = a.codec.uppercase()
            // A blank language tag is dropped rather than shown as empty brackets.
            val lang = a.language.takeIf { it.isNotBlank() }?.let { " [$it]" } ?: ""
            // 单声道不标注声道数
            val ch = a.channels?.let { if (it >= 2) " $it 声道" else "" } ?: ""
            Text(text = "音轨${idx + 1}：$codec$lang$ch", fontSize = 12.sp)
        }
        if (pr.audio.isEmpty()) {
            Text(
                text = "（无音轨——本片文件本身无声）",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
        }
    }
}
