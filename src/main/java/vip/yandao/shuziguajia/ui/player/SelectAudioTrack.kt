/*
 * Callback that asks the view model to select this track's id.
 */
package vip.yandao.shuziguajia.ui.player

internal class SelectAudioTrack(
    private val vm: PlayerViewModel,
    private val t: PlayerViewModel.TrackInfo,
) : () -> Unit {
    override fun invoke() {
        vm.selectAudioTrack(t.id)
    }
}
