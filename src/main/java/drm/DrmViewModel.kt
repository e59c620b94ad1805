/*
 * Fetches the DRM license through StbApi and stores it in the "Storage" preferences.
 */
package drm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import br.cdn.tv.br.stbnative.data.remote.StbApi
import br.cdn.tv.br.stbnative.data.remote.safeCall
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

/**
 * The DRM license URL of premium streams, kept as "DRM_LICENSE".
 */
class DrmViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("Storage", Context.MODE_PRIVATE)

    suspend fun loadLicense(token: String) {
        // Config is built on each call, so a baseUrl saved after this view model was created is
        // still used.
        val api = StbApi.create(Config(getApplication(), preferences)[PropertiesEnum.BASE_URL])
        // When the call fails or the body has no "license" entry, nothing is written and any
        // earlier license stays.
        safeCall { api.drm(token) }.data?.get("license")?.let {
            preferences.edit().putString("DRM_LICENSE", it).apply()
        }
    }
}
