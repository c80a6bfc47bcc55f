/*
 * Holds one device's pairing record; deviceId is always set, the other fields may be null.
 */
package vip.yandao.shuziguajia.store

/**
 * 配对状态：同时有 deviceToken 和 pcUrl 时才算已配对。
 */
data class PairingState(
    val deviceId: String,
    val deviceToken: String?,
    val pcUrl: String?,
    val pcName: String?,
) {
    /**
     * An empty string counts as missing here, same as null.
     */
    val isPaired: Boolean get() = !deviceToken.isNullOrEmpty() && !pcUrl.isNullOrEmpty()
}
