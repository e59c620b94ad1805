/*
 * Retries the channel load every five seconds until it succeeds or channels exist, then opens the
 * player.
 */
package player

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.channels.ChannelsViewModel
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.PrefUtil
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shown while the player has no channels: loads them through ChannelsViewModel.refreshChannels,
 * then hands back to a new PlayerFragment. A failed load says so and tries again.
 */
class ChannelsFragment : HiltFragmentBase() {
    lateinit var sharedPreferences: SharedPreferences
    lateinit var viewModel: ChannelsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_channels, container, false)

    /**
     * The coroutine runs in the view's lifecycle scope, so leaving the screen cancels both the
     * retry loop and the replacement.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Without stored userData the token is empty and the URL ends in "t=".
            val token = PrefUtil.getObjectFromSharedPreferences(
                sharedPreferences, "userData", AuthRenewResponseDTO::class.java
            )?.token.orEmpty()
            val url = Config(requireContext(), sharedPreferences)[PropertiesEnum.BASE_URL] + "categories?t=" + token
            // A failed refresh still exits the loop when channels already hold data, so an earlier
            // list is enough to continue. Only a failure with no channels shows the error and
            // waits.
            while (!viewModel.refreshChannels(url) && viewModel.channels.value.isEmpty()) {
                view.findViewById<TextView>(R.id.channels_message).setText(R.string.channels_error)
                delay(5_000L)
            }
            // Swaps this fragment in fragmentContainer for a new PlayerFragment once channels
            // exist.
            parentFragmentManager.beginTransaction().replace(R.id.fragmentContainer, PlayerFragment()).commit()
        }
    }
}
