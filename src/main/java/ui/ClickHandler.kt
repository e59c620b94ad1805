/*
 * One View.OnClickListener serves several unrelated clicks, and the integer kind picks which
 * behaviour runs. The branches cover selecting a guide schedule, selecting a guide entry,
 * navigating up, choosing a provider, checking an entered PIN against a stored hash, and choosing
 * a channel row in the drawer. The branches share state through
 * ChannelRepository.selectedSchedule, the "baseUrl" and "inProfile" preferences, and flags on
 * PlayerFragment and its activity. The channel branch depends on the fragment's isRetrying and
 * channelSwitchPending flags set by earlier clicks.
 */
package ui

import android.content.Intent
import android.view.View
import android.widget.EditText

import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.RecyclerView

import app.channel.list.ChannelAdapter
import app.channel.list.ChannelViewHolder
import app.provider.search.ProvidersAdapter

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.mapper.toChannelDTO
import br.cdn.tv.br.stbnative.data.remote.responses.Provider
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.presentation.channel.data.Epg
import br.cdn.tv.br.stbnative.utils.isValidDomain
import com.google.android.material.snackbar.Snackbar

import repository.ChannelRepository

import kotlinx.coroutines.launch

import player.EpgCollectCoroutine
import player.PlayerFragment

import java.security.NoSuchAlgorithmException
import java.io.UnsupportedEncodingException

import schedule.GuideEntry
import schedule.ProgramGuideSchedule

/**
 * target and payload are cast, without checks, to the types the kind's branch expects, so a
 * mismatched triple fails with ClassCastException when clicked, not when built.
 */
class ClickHandler(
  val kind: Int,
  val target: Any,
  val payload: Any?,
) : View.OnClickListener {

    // Always handles a provider click; the int argument is not used.
    constructor(adapter: ProvidersAdapter, variant: Int, provider: Provider) : this(3, adapter, provider)

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val host = target as SearchHost
                val schedule = payload as ProgramGuideSchedule
                // The schedule is stored in the shared repository before the host is notified, so
                // code reached from onScheduleClick can read it as the current selection.
                ChannelRepository.selectedSchedule = schedule
                host.onScheduleClick(schedule)
            }

            1 -> {
                val host = target as SearchHost
                // The cast is to a nullable type, so a null payload reaches the host as a null
                // entry.
                host.onEntryClick(payload as GuideEntry?)
            }

            2 -> {
                val navController = target as NavController
                val appBarConfig = payload as AppBarConfiguration
                // The Boolean result of navigateUp is ignored.
                NavigationUI.navigateUp(navController, appBarConfig)
            }

            3 -> {
                val adapter = target as ProvidersAdapter
                val provider = payload as Provider
                // If the adapter has no activity, the click does nothing.
                val host = adapter.activity ?: return
                // An edge that fails isValidDomain changes no preference and only shows a long
                // snackbar naming that edge.
                if (!isValidDomain(provider.edge)) {
                    val binding = host.binding
                    val msg = host.getString(R.string.error_invalid_domain_prompt, provider.edge)
                    Snackbar.make(binding.snackbarAnchor, msg, Snackbar.LENGTH_LONG).show()
                } else {
                    val display = "${provider.name} - ${provider.edge}"
                    val prefs = host.pref
                    // The edge is stored with an https scheme prefixed. apply updates the
                    // in-memory preferences at once and writes to disk asynchronously.
                    prefs.edit().putString("baseUrl", "https://${provider.edge}").apply()
                    host.onBaseUrlChanged()
                    val result = Intent().apply {
                        putExtra("provider", display)
                    }
                    // The caller receives result code 607 with a "provider" extra formatted as
                    // "name - edge" before the activity finishes.
                    host.setResult(607, result)
                    host.finish()
                }
            }

            4 -> {
                val editText = target as EditText
                val fragment = payload as PlayerFragment
                try {
                    // The entered text is hashed and compared with fragment.userNameText. If
                    // hashing throws either checked exception, the stack trace is printed and the
                    // dialog stays as it is.
                    val enteredHash = ChannelRepository.hash(editText.text.toString())
                    if (enteredHash == fragment.userNameText) {
                        val viewModel = fragment.getViewModel()
                        // On a match, the unlock is emitted first. Program info is cleared and
                        // parentalFlag set before the player is prepared and started. Only then is
                        // the dialog dismissed and the program for the current index shown again.
                        viewModel.parentalUnlocked.tryEmit(true)
                        fragment.clearProgramInfo()

                        fragment.parentalFlag = "hide"

                        val player = fragment.exoPlayer
                        player.prepare()
                        player.playWhenReady = true
                        fragment.exitDialog?.dismiss()
                        fragment.showProgramForChannel(
                            fragment.getViewModel().channelDtoAt(fragment.getViewModel().currentIndex),
                            true
                        )
                    } else {
                        // On a mismatch the field is emptied and refocused, and the dialog message
                        // switches to the invalid_pin text.
                        editText.setText("")
                        editText.requestFocus()
                        fragment.exitDialog?.setMessage(fragment.getString(R.string.invalid_pin))
                    }
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }

            else -> {
                val viewHolder = target as ChannelViewHolder
                val position = viewHolder.bindingAdapterPosition
                // A holder with no bound position ignores the click entirely, including the
                // deselect and focus steps below.
                if (position != RecyclerView.NO_POSITION) {
                    val adapter = payload as ChannelAdapter
                    val fragment = adapter.host
                    if (fragment != null) {
                        val channel: ChannelData? = adapter.channels[position]
                        val activity = fragment.mainActivity
                        val activityBinding = activity.binding
                        // The click only opens the drawer when the drawer is closed or isRetrying
                        // is true. The channel switch runs only for a click inside an open drawer
                        // while isRetrying is false.
                        if (!activityBinding.drawerLayout.isDrawerOpen(GravityCompat.START) || fragment.isRetrying) {
                            activity.openDrawer()

                        } else {
                            fragment.channelSwitchPending = true
                            fragment.clearProgramInfo()
                            val vm = fragment.getViewModel()
                            // An empty Epg with zero values and an empty list is emitted to clear
                            // the guide before the new collection starts.
                            val epg = Epg(0, emptyList(), 0)
                            vm.epg.tryEmit(epg)
                            fragment.hideChannelInfo()

                            // The collector runs in the fragment's lifecycleScope, so it is
                            // cancelled when that lifecycle is destroyed.
                            fragment.lifecycleScope.launch {
                                EpgCollectCoroutine(fragment).collect()
                            }

                            activity.channelSelected = true

                            // channelsFlow must be non-null here. When there is no category, the
                            // view model gets the current list under the name "".
                            val channels = activity.channelsFlow!!.value
                            val catName = fragment.categories?.name ?: ""
                            vm.setChannels(catName, channels)

                            // isRetrying is set here and reset only at the end of the playback
                            // block. If the channel is null or "inProfile" is true, it stays true,
                            // and the next row click takes the open-drawer path above.
                            fragment.isRetrying = true
                            // A missing "inProfile" preference counts as false, so playback
                            // proceeds by default.
                            if (channel != null && !fragment.getPref().getBoolean("inProfile", false)) {
                                fragment.getPref().edit().putBoolean("inProfile", false).apply()
                                activity.setChannelName(channel.name)
                                activity.closeDrawer()
                                // currentIndex is updated before playChannel and startEpgLoad, so
                                // both work with the newly chosen position.
                                fragment.getViewModel().currentIndex = position
                                vm.epg.tryEmit(Epg(0, emptyList(), 0))
                                val channelDTO = channel.toChannelDTO()
                                channelDTO.epg = Epg(0, emptyList(), 0)
                                fragment.channelNumberText = fragment.getString(R.string.enter_channel_number).uppercase()
                                fragment.playChannel(true, channel)
                                PlayerFragment.startEpgLoad(fragment, channelDTO)
                                fragment.isRetrying = false
                            }
                            val categoryName = fragment.categories?.name ?: ""
                            val favoritesSelected = fragment.getViewModel().categoryState.value.second
                            // The category name and the favorites flag (the second value of
                            // categoryState) are saved as categoryPair only if
                            // channelSwitchPending is still set after the calls above.
                            if (fragment.channelSwitchPending) {
                                fragment.categoryPair = Pair(categoryName, favoritesSelected)
                            }
                            // A null channel sets an empty channel name.
                            activity.setChannelName(channel?.name ?: "")
                            val categories = fragment.categories
                            if (categories == null || categories.name == null) {
                                fragment.getPref().getString("categoryName", "")
                            }
                            activity.closeDrawer()
                            activity.channelDigits = fragment.channelDigits
                        }
                    }
                    // This step runs for any bound position, even when the adapter has no host.
                    viewHolder.itemView.isSelected = false
                    viewHolder.itemView.requestFocus()
                }
            }
        }
    }
}
