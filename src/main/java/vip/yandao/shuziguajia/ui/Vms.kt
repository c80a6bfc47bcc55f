/*
 * Builds one ViewModel factory that creates each screen's ViewModel from the shared app instance,
 * choosing the initializer by the requested class.
 */
package vip.yandao.shuziguajia.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.ui.backup.BackupViewModel
import vip.yandao.shuziguajia.ui.capture.CaptureViewModel
import vip.yandao.shuziguajia.ui.pair.PairViewModel
import vip.yandao.shuziguajia.ui.player.PlayerViewModel
import vip.yandao.shuziguajia.ui.search.SearchViewModel
import vip.yandao.shuziguajia.ui.send.SendViewModel
import vip.yandao.shuziguajia.ui.tasks.TasksViewModel

/** Factory for all screen ViewModels. */
object Vms {
    /**
     * Each call returns a new factory, and every ViewModel it makes gets the same app object, so
     * they all share whatever state that object holds. Asking for a ViewModel class not registered
     * here fails at creation.
     */
    fun factory(app: DataOsApp): ViewModelProvider.Factory =
        viewModelFactory {
            initializer { PairViewModel(app) }
            initializer { SearchViewModel(app) }
            initializer { BackupViewModel(app) }
            initializer { TasksViewModel(app) }
            initializer { SendViewModel(app) }
            initializer { PlayerViewModel(app) }
            initializer { CaptureViewModel(app) }
        }
}
