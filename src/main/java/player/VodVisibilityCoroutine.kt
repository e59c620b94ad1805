/*
 * Stores whether the VOD section should show, under "vodVisibility" in the fragment's preferences.
 * On success the value is true only if the VOD list is non-empty and the user name lacks "apple",
 * and the main activity then refreshes; on error the value is false.
 */
package player

import br.cdn.tv.br.stbnative.data.repository.VodService
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun vodVisibilityCoroutine(vodService: VodService, fragment: PlayerFragment) {
    val result = vodService.all()
    when (result.status) {
        Status.SUCCESS -> {
            // A null list is treated as empty, so it yields false.
            val data = result.data as Collection<*>?
            val show = data.orEmpty().isNotEmpty() && "apple" !in fragment.userNameText.orEmpty()
            fragment.pref.edit().putBoolean("vodVisibility", show).apply()
            withContext(Dispatchers.Main) { refreshMainActivityCoroutine(fragment) }
        }
        Status.ERROR -> fragment.pref.edit().putBoolean("vodVisibility", false).apply()
    }
}
