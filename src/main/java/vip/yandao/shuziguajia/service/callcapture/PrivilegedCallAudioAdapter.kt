/*
 * Reports whether this app meets the conditions for privileged call-audio capture without ever
 * capturing: probe gathers three checks into a Capability whose enabled field is always false, and
 * the capture entry point always throws.
 */
package vip.yandao.shuziguajia.service.callcapture

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Process

/**
 * 特权通话音频适配器边界：只探测本机条件，消费者版中不启用采集。
 */
object PrivilegedCallAudioAdapter {

    /** 本次编译是否启用特权路径——默认 **false**。 */
    const val ENABLED: Boolean = false

    /** 特权采集所需条件的探测结果。 */
    data class Capability(
        val enabled: Boolean,
        val systemSigned: Boolean?,             // 与系统签名比对，探测失败时为 null
        val hasCaptureAudioOutput: Boolean,
        val privilegedApp: Boolean,
        val possibleInPrinciple: Boolean,       // 三项条件同时满足
        val reason: String,
    )

    fun probe(context: Context): Capability {
        /**
         * Checked against this process's own pid and uid, so only a grant held by this app counts.
         */
        val capturePerm = context.checkPermission(
            "android.permission.CAPTURE_AUDIO_OUTPUT",
            Process.myPid(),
            Process.myUid()
        ) == PackageManager.PERMISSION_GRANTED
        /**
         * Any lookup failure counts as not a system app instead of propagating.
         */
        val privileged = runCatching {
            (context.packageManager.getApplicationInfo(context.packageName, 0).flags and ApplicationInfo.FLAG_SYSTEM) != 0
        }.getOrDefault(false)
        /**
         * Null rather than false when the signature lookup throws, so a failed probe stays
         * distinct from a mismatch.
         */
        val systemSigned = runCatching {
            val pm = context.packageManager
            val mySig = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()
            val sysSig = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES).signatures?.firstOrNull()
            // Compares only the first signature of each package; a missing signature on either
            // side yields false.
            mySig != null && sysSig != null && mySig == sysSig
        }.getOrNull()
        /**
         * possibleInPrinciple needs systemSigned to be exactly true, so a null probe result counts
         * as not possible.
         */
        return Capability(
            enabled = false,
            systemSigned = systemSigned,
            hasCaptureAudioOutput = capturePerm,
            privilegedApp = privileged,
            possibleInPrinciple = systemSigned == true && capturePerm && privileged,
            reason = "消费者版编译期禁用（R4-S3-AUDIT-02 §14：默认 disabled，仅企业/执法部署可启用）",
        )
    }

    /**
     * 占位 API——只抛 UnsupportedOperationException。
     */
    fun startUplinkDownlinkCapture(context: Context): Nothing =
        throw UnsupportedOperationException(
            "PrivilegedCallAudioAdapter 在消费者版禁用（ENABLED=false）。企业版部署流程见 " +
                "docs/CALL_AUDIO_ARCHITECTURE.md §5"
        )
}
