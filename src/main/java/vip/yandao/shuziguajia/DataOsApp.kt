/*
 * Application subclass that holds app-wide objects: a settings store made in onCreate and two API
 * clients built lazily on first use.
 */
package vip.yandao.shuziguajia

import android.app.Application
import vip.yandao.shuziguajia.api.CloudApi
import vip.yandao.shuziguajia.api.MobileApi
import vip.yandao.shuziguajia.store.SettingsStore

class DataOsApp : Application() {
    /**
     * Reading this before onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var settings: SettingsStore
        private set
    val api: MobileApi by lazy { MobileApi() }
    val cloud: CloudApi by lazy { CloudApi(this) }

    override fun onCreate() {
        super.onCreate()
        settings = SettingsStore(this)
    }
}
