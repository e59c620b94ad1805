/*
 * Starts playback of one channel from a loaded channel result. It checks that the scope and
 * activity are still live, schedules token renewal, and picks a stream path, preferring DASH over
 * HLS. It joins that path to the fragment's base URL and token, then sets up the player view, DRM
 * and HTTP headers. It hands a DASH or HLS media source to the fragment's ExoPlayer, then applies
 * the parental rating rules, which may stop playback behind a PIN dialog. Nearly all state lives
 * on PlayerFragment, which load reads and writes directly.
 */
package player

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import br.cdn.tv.br.stbnative.utils.loadDrawableFromUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ui.ClickHandler

/**
 * Seleciona a fonte do canal, monta o pipeline do ExoPlayer e aplica o controle parental.
 */
internal class PlayerSourceLoader(
    private val scope: CoroutineScope,
    private val fragment: PlayerFragment,
    private val result: ResourceSuccessError<*>,
    private val channel: ChannelDTO,
    private val isPremium: Boolean,
    private val startPaused: Boolean
) {
    /**
     * A cancelled scope or an activity below RESUMED makes load return before it touches the
     * fragment, so a late call after navigation does nothing.
     */
    fun load() {
        if (!scope.isActive) return

        val activity = fragment.mainActivity
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

        // A null payload shows the missing-source state and ends the load before any renewal job
        // is cancelled or scheduled.
        val data = result.data as ChannelData?
        if (data == null) {
            fragment.showMissingSource(channel)
            return
        }

        val isAudioOnly = data.aonly

        // Cancelling the earlier renewal job first keeps at most one per fragment. The token in
        // force now is captured and passed to appRelaunch with the delay.
        fragment.loadStreamJob?.cancel()
        val startToken = fragment.token
        val date = PlayerFragment.now()
        // diff is 80% of the time left until tokenExpireTime. For example, 1000 ms ahead gives diff
        // 800, and lastKeyTime becomes now + 640. If tokenExpireTime is already past, diff is zero
        // or negative and nothing is scheduled.
        val diff = (fragment.tokenExpireTime - date.time)
            .times(0.8)
            .toLong()

        if (diff > 0) {
            fragment.lastKeyTime = date.time + (diff * 0.8).toLong()
            // The job runs in the view lifecycle scope, so it is cancelled when the fragment's
            // view is destroyed, not when the constructor's scope is.
            fragment.loadStreamJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
                appRelaunch(diff, fragment, startToken)
            }
        }

        // The token must be non-null at this point; the !! throws NullPointerException otherwise.
        val token = fragment.token!!

        // Blank strings count as absent, so dash="" with a non-blank hls selects HLS; when both
        // are present DASH wins.
        val dash = data.dash?.takeIf { it.isNotBlank() }
        val hls = data.hls?.takeIf { it.isNotBlank() }

        val hasDash = dash != null
        val hasHls = hls != null

        val selectedType = when {
            hasDash -> "DASH"
            hasHls -> "HLS"
            else -> "NONE"
        }

        // The path follows the same preference as selectedType, so the logged type always matches
        // the chosen path.
        val streamPath = dash ?: hls

        // The stream ends up null in two cases, each with its own log line: no path at all, or a
        // path with a null or blank logoBaseUrl.
        val stream = if (streamPath == null) {
            Log.d(
                "STB_PLAYER_SOURCE",
                "STB source selection: " +
                    "channelId=${data.id}, " +
                    "channelName=${data.name}, " +
                    "hasDash=$hasDash, " +
                    "hasHls=$hasHls, " +
                    "hasBoth=${hasDash && hasHls}, " +
                    "selectedType=$selectedType, " +
                    "isPremium=$isPremium, " +
                    "selectedStreamExists=false",
            )
            null
        } else {
            // The source is base + path + "&t=" + token, with the path appended as is; for
            // example, base "B/", path "p.mpd?x=1" and token "k" give "B/p.mpd?x=1&t=k". In the
            // logged copy, everything after t= up to the next & is replaced with ***.
            fragment.logoBaseUrl
                ?.takeIf { it.isNotBlank() }
                ?.let { managerUrl ->
                    "$managerUrl$streamPath&t=$token".also { fullSource ->
                        Log.d(
                            "STB_PLAYER_SOURCE",
                            "STB source selection: " +
                                "channelId=${data.id}, " +
                                "channelName=${data.name}, " +
                                "hasDash=$hasDash, " +
                                "hasHls=$hasHls, " +
                                "hasBoth=${hasDash && hasHls}, " +
                                "selectedType=$selectedType, " +
                                "isPremium=$isPremium, " +
                                "selectedStreamExists=true, " +
                                "using=$selectedType, " +
                                "finalSource=${
                                    fullSource.replace(
                                        Regex("([?&]t=)[^&]+"),
                                        "$1***",
                                    )
                                }",
                        )
                    }
                }.also { fullSource ->
                    if (fullSource == null) {
                        // This log is reached only when a path exists but the base URL is missing.
                        Log.d(
                            "STB_PLAYER_SOURCE",
                            "STB source selection: " +
                                "channelId=${data.id}, " +
                                "channelName=${data.name}, " +
                                "hasDash=$hasDash, " +
                                "hasHls=$hasHls, " +
                                "hasBoth=${hasDash && hasHls}, " +
                                "selectedType=$selectedType, " +
                                "isPremium=$isPremium, " +
                                "selectedStreamExists=true, " +
                                "managerUrlExists=false, " +
                                "using=$selectedType",
                        )
                    }
                }
        }

        // This builds the no-stream state: it flags the error, hides the spinner and player view,
        // and shows the message both inline and as a toast. It returns before setupPlayer, so no
        // player is configured for this channel.
        if (stream == null) {
            Log.d(
                "PlayerFragment",
                "STB source missing: channelId=${data.id}, channelName=${data.name}, " +
                    "hasDash=${!data.dash.isNullOrBlank()}, hasHls=${!data.hls.isNullOrBlank()}",
            )
            fragment.hasError = true
            fragment.progressBar.visibility = View.GONE
            fragment.exoView.visibility = View.GONE
            fragment.errorText?.text = fragment.getString(R.string.no_stream_available)
            fragment.errorText?.visibility = View.VISIBLE
            fragment.showToast(fragment.getString(R.string.no_stream_available))
            return
        }

        // setupPlayer runs before any use of exoView and exoPlayer below.
        fragment.setupPlayer()
        fragment.exoView.useArtwork = false

        // Audio-only channels show the poster, built as logoBaseUrl + poster; with no poster, the
        // artwork is cleared and the background made transparent.
        if (isAudioOnly) {
            fragment.exoView.setPadding(0, 0, 0, 0)
            fragment.exoView.artworkDisplayMode = PlayerView.ARTWORK_DISPLAY_MODE_FILL
            val url = channel.poster
                ?.takeIf { it.isNotBlank() }
                ?.let { fragment.logoBaseUrl + it }
            if (url == null) {
                fragment.exoView.setDefaultArtwork(null)
                fragment.exoView.setBackgroundColor(Color.TRANSPARENT)
            } else {
                loadDrawableFromUrl(
                    fragment.requireContext(),
                    url,
                    ArtworkLoadCallback(fragment, 2),
                )
            }
        } else {
            fragment.exoView.setPadding(0, 0, 0, 0)
            fragment.exoView.setBackgroundColor(Color.TRANSPARENT)
        }

        // showInfo takes its value from startPaused.
        fragment.showInfo = startPaused

        // The URI is parsed again later to infer the container type, so the DASH/HLS choice below
        // comes from the URL itself, not from selectedType.
        val streamUri = Uri.parse(stream)
        var mediaItem = MediaItem.fromUri(streamUri)

        // DRM is switched on by the IS_PREMIUM config property, not by the constructor's
        // isPremium, which is used only in the logs.
        val hasDrm = Config(
            fragment.requireContext(),
            fragment.getPref(),
        ).get(PropertiesEnum.IS_PREMIUM).toBoolean()

        // With DRM on, the cached DRM_LICENSE preference is used if non-empty. Otherwise
        // loadLicense is launched in the view model's scope and this load goes on with "" because
        // launch does not wait. A null value means no DrmConfiguration is attached.
        val drmLicenseUrl = if (hasDrm) {
            fragment.getPref().getString("DRM_LICENSE", "").takeUnless {
                it.isNullOrEmpty()
            } ?: run {
                val viewModel = fragment.drmViewModel
                viewModel.viewModelScope.launch {
                    viewModel.loadLicense(token)
                }
                ""
            }
        } else {
            null
        }

        // The headers are set on the fragment's shared HTTP factory, so X-App-Type ("premium" or
        // "app") and the user agent also apply to later requests made through it.
        val appTypeHeader = if (hasDrm) "premium" else "app"
        fragment.httpDataSourceFactory.setDefaultRequestProperties(
            mapOf(
                "X-App-Type" to appTypeHeader,
                "X-User-Agent" to fragment.userAgent,
            ),
        ).setUserAgent(fragment.userAgent)

        // Every request for manifests, segments and keys passes its DataSpec through
        // resolveDataSpec before it is opened.
        val dataSourceFactory = ResolvingDataSource.Factory(
            fragment.httpDataSourceFactory,
        ) { dataSpec -> fragment.resolveDataSpec(dataSpec) }

        // Util.inferContentType reads the URI path, e.g. ".mpd" gives TYPE_DASH and ".m3u8" gives
        // TYPE_HLS. Any other type throws IllegalStateException after the player and view are
        // already set up.
        val mediaSource = when (val type = Util.inferContentType(streamUri)) {
            C.TYPE_DASH -> {
                // Manifest and segment requests both go through the resolving data source.
                val dashMediaFactory = DefaultDashChunkSource.Factory(dataSourceFactory)
                DashMediaSource.Factory(dashMediaFactory, dataSourceFactory).let { dashFactory ->
                    mediaItem = if (drmLicenseUrl != null) {
                        // Widevine is used with drmLicenseUrl as the default; with force set to
                        // false, a license URI carried in the stream's DRM data takes precedence.
                        // Multi-session allows more than one key session for the item.
                        mediaItem.buildUpon()
                            .setDrmConfiguration(
                                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                                    .setLicenseUri(drmLicenseUrl)
                                    .setForceDefaultLicenseUri(false)
                                    .setMultiSession(true)
                                    .build(),
                            )
                            .build()
                    } else {
                        mediaItem
                    }
                    dashFactory.createMediaSource(mediaItem)
                }
            }

            // HLS gets the same DRM setup as DASH when a license URL is present.
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory).let { hlsFactory ->
                    mediaItem = if (drmLicenseUrl != null) {
                        mediaItem.buildUpon()
                            .setDrmConfiguration(
                                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                                    .setLicenseUri(drmLicenseUrl)
                                    .setForceDefaultLicenseUri(false)
                                    .setMultiSession(true)
                                    .build(),
                            )
                            .build()
                    } else {
                        mediaItem
                    }
                    hlsFactory.createMediaSource(mediaItem)
                }
            }

            else -> throw IllegalStateException("Unsupported type: $type")
        }

        // setMediaSource replaces whatever was queued, and playWhenReady starts playback once
        // enough is buffered.
        fragment.exoPlayer.apply {
            setMediaSource(mediaSource)
            prepare()
            playWhenReady = true
        }

        // The listener is told whether the channel is audio-only and is given the fragment.
        fragment.exoPlayer.addAnalyticsListener(
            QualityLabelListener(isAudioOnly, fragment),
        )

        // The channel name is saved and passed to the activity before the parental check, so it is
        // shown even when the PIN dialog blocks playback.
        fragment.lastChannelName = data.name
        fragment.mainActivity.setChannelName(fragment.lastChannelName)
        val channelName = fragment.lastChannelName
        // In the "hide" state, program info is shown for the current index. If parentalRating
        // exceeds that channel's rating, parentalUnlocked receives false and the state becomes
        // "ask"; for example, parentalRating 14 with rating 12 switches to "ask".
        if (fragment.parentalFlag == "hide") {
            fragment.showProgramInfo(
                fragment.viewModel.channelDtoAt(fragment.viewModel.currentIndex).epg,
            )
            val progRating = fragment.viewModel.channelAt(fragment.viewModel.currentIndex).rating
            if (fragment.parentalRating > progRating) {
                fragment.viewModel.parentalUnlocked.tryEmit(false)
                fragment.parentalFlag = "ask"
            }
        } else if (fragment.parentalRating <= fragment.viewModel.findChannel(channelName).rating &&
            fragment.parentalFlag == "ask"
        ) {
            // Conteúdo acima da classificação permitida: pede o PIN antes de tocar
            fragment.exoPlayer.stop()
            // In the "ask" state, a channel found by name whose rating is at least parentalRating
            // stops playback and asks for the PIN; parentalRating 16 with rating 16 triggers it.
            // The field accepts digits only and masks them.
            val editText = EditText(fragment.requireContext()).apply {
                setTextColor(Color.BLACK)
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val alertDialogBuilder = AlertDialog.Builder(fragment.requireContext())
            alertDialogBuilder.apply {
                setTitle(fragment.getString(R.string.pin_needed))
                setMessage(fragment.getString(R.string.type_your_pin) + " \n ")
                setView(editText)
                // The empty listener only creates the button. The real handler is attached after
                // show(), which replaces the default one, so OK no longer closes the dialog on its
                // own.
                setPositiveButton(fragment.getString(R.string.ok)) { _, _ -> }
            }
            // A new dialog is created only when none exists or the current one is not showing;
            // otherwise the builder and EditText are dropped.
            if (fragment.exitDialog == null || !fragment.exitDialog!!.isShowing) {
                fragment.exitDialog = alertDialogBuilder.create()
                fragment.exitDialog?.show()
                fragment.exitDialog?.getButton(DialogInterface.BUTTON_POSITIVE)
                    ?.setOnClickListener(
                        ClickHandler(
                            4,
                            editText,
                            fragment,
                        ),
                    )
            }
        }
        // The channel id is saved on every path that reaches this point, even while the PIN dialog
        // is open; apply() writes it asynchronously.
        fragment.viewModel.preferences.edit()
            .putInt("idLastChannel", data.id)
            .apply()
    }
}
