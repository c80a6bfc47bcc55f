/*
 * Callback that selects a PC audio track, passing "p" followed by the track's idx as the id.
 */
package vip.yandao.shuziguajia.ui.player

internal class SelectPcAudioTrack(
    private val vm: PlayerViewModel,
    private val t: PlayerViewModel.PcAudioTrack,
) : () -> Unit {
    override fun invoke() {
        vm.selectAudioTrack("p${t.idx}")
    }
}
