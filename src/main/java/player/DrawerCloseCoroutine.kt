/*
 * If the MainActivity's start drawer is open, opens the channel list, resets selectedPosition to 0
 * when current channels exist, and closes the drawer.
 */
package player

import android.view.Gravity
import br.cdn.tv.br.stbnative.presentation.MainActivity
import common.findActivity

class DrawerCloseCoroutine(private val fragment: PlayerFragment) {

    suspend fun close() {
        val activity = findActivity(fragment.context) as? MainActivity
        // Throws NullPointerException if the context does not resolve to a MainActivity.
        val binding = activity!!.binding
        if (binding.drawerLayout.isDrawerOpen(Gravity.START)) {
            fragment.openChannelList()
            if (fragment.viewModel.currentChannels.value.second.isNotEmpty()) {
                fragment.mainActivity.selectedPosition = 0
            }
            fragment.mainActivity.closeDrawer()
        }
    }
}
