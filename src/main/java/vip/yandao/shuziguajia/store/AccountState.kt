package vip.yandao.shuziguajia.store

data class AccountState(
    val accessToken: String?,
    val refreshToken: String?,
    val account: String?,
    val nickname: String?,
    /** The cloud user id (PublicUser.id); null until a login or register saves it. */
    val id: Long? = null,
) {
    /**
     * Only accessToken decides login; an empty token counts as logged out, even with a
     * refreshToken.
     */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrEmpty()
}
