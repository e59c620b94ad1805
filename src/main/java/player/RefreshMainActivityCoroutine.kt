/*
 * Asks the fragment's main activity to reapply VOD visibility; vodVisibilityCoroutine calls it on
 * Dispatchers.Main.
 */
package player

internal suspend fun refreshMainActivityCoroutine(fragment: PlayerFragment) {
    fragment.mainActivity.applyVodVisibility()
}
