/*
 * Runs the full-screen live TV player. It builds an ExoPlayer and an info overlay assembled in
 * code, plays channels from a channel list shared through an activity-scoped ChannelViewModel, and
 * turns remote-control Events received through EventBus into channel and guide navigation.
 * Channels come from MainActivity's mainViewModel into viewModel.setChannels. Key handlers move
 * viewModel.currentIndex and call switchChannel or scheduleChannelSwitch. playChannel then
 * resolves the channel, saves its id in preferences and hands the lookup to loadChannel on IO, and
 * a URL emitted on viewModel.streamState reaches the player. Guide data is fetched on IO by
 * loadEPG through fetchEpg, which stores it on the ChannelDTO for showChannelInfo and
 * showProgramInfo to render. onCreate must store the auth response before onCreateView reads it;
 * onStart registers the event receivers and onPause unregisters them and releases the player,
 * which later calls to playChannel or setupPlayer rebuild.
 */
package player

import android.app.AlertDialog
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.leanback.widget.BaseGridView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.viewbinding.ViewBindings

import app.channel.list.CategoryAdapter
import app.channel.list.ChannelAdapter
import binding.PlayerBinding
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.mapper.toChannelDTO
import br.cdn.tv.br.stbnative.data.mapper.toChannelData
import br.cdn.tv.br.stbnative.data.repository.VodService
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.presentation.channel.ChannelPlayerBroadcastReceiver
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.presentation.channel.data.Epg
import br.cdn.tv.br.stbnative.presentation.profile.language.LocaleHelper
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.Event
import br.cdn.tv.br.stbnative.utils.PrefUtil
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import coil.load
import common.findActivity
import dialog.ChannelDialog
import drm.DrmViewModel
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory
import main.ChannelListViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException

/**
 * Opts into media3 APIs marked unstable, which the player setup, DataSpec rewriting and renderer
 * factory use. The fragment holds all playback and overlay state in plain mutable fields shared by
 * the lifecycle callbacks, the key handler and coroutines; most of them are touched on the main
 * thread, except where a coroutine runs on Dispatchers.IO.
 */
@UnstableApi
class PlayerFragment : HiltPlayerFragmentBase() {
    // Fragment.isResumed() is final, so this flag's accessors take other JVM names.
    @get:JvmName("isPlayerResumed") @set:JvmName("setPlayerResumed")
    var isResumed = false

    /**
     * Assigned only in the first-creation branch of onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressBar: ProgressBar
    var errorText: TextView? = null
    var startTimeText: TextView? = null
    var endTimeText: TextView? = null
    var currentProgramText: TextView? = null
    /**
     * Read from the LASTCHAN configuration value in onCreateView; parseBoolean makes any text
     * other than "true" (ignoring case) false.
     */
    @JvmField
    var isLocked = false
    var channelDigits = 0
    var nowText: TextView? = null
    var nextText: TextView? = null
    var nextStopText: TextView? = null
    var digitsInputted: TextView? = null
    var toast: Toast? = null
    @JvmField
    var channelInfoLayout: LinearLayout? = null
    var programInfoLayout: LinearLayout? = null
    var programLayout: LinearLayout? = null
    var nextLayout: LinearLayout? = null
    /**
     * 11-second FadeTimer that hides the overlay; every new showChannelInfo call cancels and
     * restarts it, and hideChannelInfo cancels it.
     */
    var timerInfo: CountDownTimer? = null
    /**
     * 5-second FadeTimer restarted on each digit press, so the countdown always runs from the last
     * digit typed.
     */
    var timerDigits: CountDownTimer? = null
    /**
     * Non-null while a delayed Up/Down switch is pending; Enter or Center checks this to cancel
     * the pending switch instead of opening the menu normally.
     */
    var switchChannelTimer: CountDownTimer? = null
    /**
     * Copied from the stored auth response in onCreateView. refreshChannels and fetchChannels
     * return early while it is null, fetchEpg falls back to the auth response token, and
     * resolveDataSpec writes it into stream URLs.
     */
    var token: String? = null
    var logoBaseUrl: String? = null
    /**
     * Refresh token read in onCreate, "" when the preference is absent; onResume reads the
     * preference again instead of using this field.
     */
    lateinit var rToken: String
    var userNameText: String? = ""
    var titleText: TextView? = null
    @JvmField
    var showInfo = true
    /**
     * Selects which half of onKeyUp handles a key. onDigitInput turns it on; switchToChannelNumber
     * and Back in digit mode turn it off.
     */
    var digitMode = false
    /**
     * Guards EventBus registration, which fails when the same subscriber registers twice; onStart
     * sets it and onPause clears it.
     */
    var isReceiverRegistered = false
    var isInitialized = false
    var premiumDialog: AlertDialog? = null
    var exitDialog: AlertDialog? = null
    var loadEpgJob: Job? = null
    var loadGuideJob: Job? = null
    var loadStreamJob: Job? = null
    @Volatile var isStopped: Boolean = false
    /**
     * False while the exit dialog is showing and after onStop; the back-press callback does
     * nothing while it is false.
     */
    var isActive: Boolean = true
    /**
     * Id of the entry at viewModel.currentIndex when playChannel last ran; also written to the
     * "channel" preference.
     */
    var currentChannelId: Int = 0
    @JvmField
    var currentChannel: ChannelDTO? = null
    /**
     * playChannel returns early when the requested channel's name equals this and hasError is
     * false.
     */
    var currentChannelName = ""
    var channelList: List<ChannelData> = emptyList()
    var categoryList: List<Categories> = emptyList()
    /**
     * The first Left or Enter press fills the side menu with the current category before opening
     * it; later presses only open the menu.
     */
    var isFirstLoad = true
    /**
     * Makes resumeLastChannel act only once per fragment instance.
     */
    var isFirstPlay = true
    /**
     * Category title and channel list that openChannelList rebuilds the side list from; set in
     * onCreateView and playCategoryChannel.
     */
    var savedState: Pair<String, List<ChannelData>> = Pair("", emptyList())
    /**
     * Set when no source could be played; while true, playChannel does not skip a request for the
     * channel whose name is already current.
     */
    var hasError: Boolean = false
    var isPlaybackReady = false
    var isStreamLoaded = false
    lateinit var mainActivity: MainActivity

    var parentalFlag: String? = null

    var topInfoLayout: LinearLayout? = null
    var progressDialog: ChannelDialog? = null
    lateinit var exoView: PlayerView
    lateinit var exoPlayer: ExoPlayer
    lateinit var playerBinding: PlayerBinding
    /**
     * Full channel list kept by loadCategories; switchToChannelNumber falls back to it, and
     * playCategoryChannel plays from it, when a number is not in the shown list.
     */
    var channelsCache: List<ChannelData> = emptyList()

    var categories: Categories? = null
    var categoryTitle = ""

    /**
     * Guide id mapped to the wall-clock millisecond time of its last empty result; a
     * ConcurrentHashMap because fetchEpg reads and writes it on IO threads.
     */
    val epgFetchTimes: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

    /**
     * Registered for the "CHANNEL_PLAYER" action in onStart and unregistered in onPause.
     */
    val channelReceiver = ChannelPlayerBroadcastReceiver()

    /**
     * Lateinit, and set in onCreate only when "userData" is stored; onCreateView reads it
     * unconditionally, so that preference must exist before the view is created.
     */
    lateinit var authRenewResponseDTO: AuthRenewResponseDTO

    var channelInput = 0
    var economicFlag = false
    /**
     * Default only; onCreateView overwrites it with the rating from the auth response.
     */
    var parentalRating = 16
    var logoView: ImageView? = null
    var numberView: TextView? = null
    var ratingView: TextView? = null
    var ratingText = ""
    /**
     * Both view models are owned by the activity, so they are shared with MainActivity and survive
     * recreation of this fragment.
     */
    // Callers reach it through getViewModel(), so the property's own getter takes another JVM name.
    @get:JvmName("sharedChannelViewModel")
    val viewModel: ChannelViewModel by viewModels(ownerProducer = { requireActivity() })
    /**
     * Scoped to the activity through the ownerProducer lambda.
     */
    val drmViewModel: DrmViewModel by viewModels({ requireActivity() })
    /**
     * Activity-scoped as well; its channelEvent LiveData triggers openChannelList from
     * onViewCreated.
     */
    val channelListViewModel: ChannelListViewModel by activityViewModels()
    val httpDataSourceFactory by lazy { DefaultHttpDataSource.Factory() }
    /**
     * One listener instance is reused: setupPlayer removes it from the old player and adds it to
     * each new one.
     */
    val playerListener = PlayerListener(this)
    var tokenExpireTime = 0L
    /**
     * True when two Up/Down presses are at least 1000 ms apart, which switches at once; faster
     * presses go through scheduleChannelSwitch instead.
     */
    var isManualSwitch: Boolean = false
    var userAgent: String = ""
    /**
     * Timestamps of the last two Up presses; Down compares against currentKeyTime directly.
     */
    var previousKeyTime: Long = 0
    var currentKeyTime: Long = 0
    @JvmField
    var channelNumberText = ""
    /**
     * Expiry time from the auth response, compared against now().time, so it is treated as epoch
     * milliseconds.
     */
    var tokenExpire = 0L
    /**
     * One tenth of the time left before tokenExpire, computed in onCreateView; it is 0 until then.
     */
    var tokenExpireDelay = 0L
    var lastKeyTime = 0L
    var lastChannelName = ""
    var isPlayingStream = false
    var isRetrying = false
    var channelSwitchPending = false
    var categoryPair: Pair<String, Boolean> = Pair("", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast is forced with !!, so hosting this fragment in any activity other than
        // MainActivity throws NullPointerException here.
        mainActivity = (findActivity(context) as? MainActivity)!!

        rToken = getPref().getString("rtoken", "") ?: ""
        userNameText = getPref().getString("userName", "")
        channelNumberText = getString(R.string.channel_number).uppercase()
        // A missing or unreadable "userData" entry yields null and leaves authRenewResponseDTO
        // uninitialized.
        val response =
            PrefUtil.getObjectFromSharedPreferences(
                getPref(),
                "userData",
                AuthRenewResponseDTO::class.java,
            )
        if (response != null) {
            authRenewResponseDTO = response
        }

        // The shared view model outlives earlier PlayerFragment instances, so their channel lists,
        // categories and stream URL are cleared before this one starts; onDestroy clears the same
        // three values.
        viewModel.mutableCurrentChannels.value = Pair("", emptyList())
        viewModel.mutableCategories.value = emptyList()
        viewModel.streamState.value = null

        // Tied to this fragment's lifecycle: one press hides a visible overlay, and the next
        // press, with the overlay gone, opens the exit dialog.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            if (!isActive) return@addCallback

            if (channelInfoLayout?.isShown == true) {
                hideChannelInfo()
            } else {
                showExitDialog()
            }
        }.isEnabled = true

        // Probe only: it opens a Widevine session to log the device's security level and releases
        // it, and playback does not depend on the result.
        try {
            val drm = MediaDrm(C.WIDEVINE_UUID)
            val securityLevel = drm.getPropertyString("securityLevel")

            Log.d("DRM Level", "Widevine Security Level: $securityLevel")

            if (securityLevel == "L3") {
                Log.d("DRM Check", "Device supports only L3. Playback may be blocked.")
            } else {
                Log.d("DRM Check", "Device supports L1. Secure playback enabled.")
            }
            drm.release()
        } catch (e: UnsupportedSchemeException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Binds views by hand: each required child is looked up by id, and a missing one throws
        // with the resource name, which is what a generated binding would do.
        val view = inflater.inflate(R.layout.fragment_player, container, false)
        val digitsView =
            ViewBindings.findChildViewById<TextView>(view, R.id.digits_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.digits_text)
                )
        val infoContainer =
            ViewBindings.findChildViewById<LinearLayout>(view, R.id.info_container)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.info_container)
                )
        val playerView =
            ViewBindings.findChildViewById<PlayerView>(view, R.id.player_view)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.player_view)
                )
        val bar =
            ViewBindings.findChildViewById<ProgressBar>(view, R.id.progress_bar)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.progress_bar)
                )
        val errorView =
            ViewBindings.findChildViewById<TextView>(view, R.id.error_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.error_text)
                )
        playerBinding =
            PlayerBinding(view as ConstraintLayout, digitsView, infoContainer, playerView, bar, errorView)
        // Forces landscape for the player activity while this view exists.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Runs before tokenExpireDelay is computed below, so it uses the value left from earlier,
        // 0 on a new instance, and refreshChannels then returns at once unless token is already
        // set.
        startTokenRenewal(tokenExpireDelay)

        // Snapshot of the activity's lists at creation; later changes arrive only through
        // refreshChannels and loadCategories.
        channelList = mainActivity.mainViewModel.channels.value
        categoryList = mainActivity.mainViewModel.categories.value

        // The first category name becomes the title of the shown list, or "" when there are no
        // categories.
        viewModel.setChannels(categoryList.firstOrNull()?.name ?: "", channelList)
        viewModel.mutableCategories.tryEmit(categoryList)

        if (categoryList.isNotEmpty()) {
            val title = categoryList.first().name
            val channels = channelList
            savedState = Pair(title, channels)
        }

        // Everything in this branch runs only before this instance's first onResume; the player,
        // the overlay views and the token fields are set up here.
        if (!isResumed) {
            exoView = playerBinding.playerView
            exoView.requestFocus()
            errorText = playerBinding.errorText
            progressBar = playerBinding.progressBar
            val frame = playerBinding.infoContainer
            // Needs exoView assigned first, because setupPlayer attaches the new player to it.
            setupPlayer()

            // The top row of the overlay is built in code: bullet, logo, then a column with
            // "number - title" over the rating line.
            titleText =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(25.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setPadding(25, 5, 0, 5)
                    setSingleLine()
                    ellipsize = TextUtils.TruncateAt.END
                }

            numberView =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(25.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setPadding(25, 5, 25, 5)
                    layoutParams =
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                        )
                    gravity = Gravity.START
                }

            logoView =
                ImageView(requireContext()).apply {
                    layoutParams = RelativeLayout.LayoutParams(150, 100)
                }
            // Overrides the START gravity set in the apply block above, so the number is
            // right-aligned inside its own padding.
            numberView!!.gravity = Gravity.RIGHT

            ratingView =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(15.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setPadding(25, 5, 25, 5)
                    layoutParams =
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                        )
                    gravity = Gravity.START
                }
            val separador =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#9fbfdf"))
                    setTextSize(25f)
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    text = " - "
                }
            val bullet =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#9fbfdf"))
                    layoutParams = RelativeLayout.LayoutParams(50, 50)
                }

            topInfoLayout =
                LinearLayout(requireContext()).apply {
                    addView(bullet)
                    addView(logoView)
                    addView(
                        LinearLayout(requireContext()).apply {
                            addView(
                                LinearLayout(requireContext()).apply {
                                    addView(numberView)
                                    addView(separador)
                                    addView(titleText)
                                    orientation = LinearLayout.HORIZONTAL
                                }
                            )
                            addView(
                                LinearLayout(requireContext()).apply {
                                    addView(ratingView)
                                    orientation = LinearLayout.HORIZONTAL
                                }
                            )
                            orientation = LinearLayout.VERTICAL
                        }
                    )
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(25, 0, 0, 25)
                }

            startTimeText =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(15.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setPadding(0, 0, 0, 5)
                    layoutParams =
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                        )
                    gravity = Gravity.LEFT
                }
            currentProgramText =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(15.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setPadding(25, 5, 25, 5)
                    setSingleLine()
                    ellipsize = TextUtils.TruncateAt.END
                }
            endTimeText =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(15.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setPadding(0, 0, 0, 5)
                    layoutParams =
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                        )
                    gravity = Gravity.CENTER
                }
            nowText =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(15.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setPadding(0, 0, 0, 5)
                    layoutParams =
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                        )
                    gravity = Gravity.LEFT
                }
            nextText =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(15.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setPadding(25, 5, 25, 5)
                    setSingleLine()
                    ellipsize = TextUtils.TruncateAt.END
                }

            nextStopText =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(15.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setPadding(0, 0, 0, 5)
                    layoutParams =
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                        )
                    gravity = Gravity.CENTER
                }

            val separador1 =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#9fbfdf"))
                    setTextSize(25f)
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    text = "▶"
                }

            val nowdash =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(15.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    text = " - "
                }

            val durationDash =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(15.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    text = " - "
                }

            // Rótulo do programa atual, procurado depois pelo id 1
            val channelText =
                TextView(requireContext()).apply {
                    // Id 1 lets showPreviousProgram and the Right-key handler find this view and
                    // switch its text between the channel-number label and the "next" label.
                    id = 1
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(8.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    text = channelNumberText
                }
            val nextLabel =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#ffffff"))
                    setTextSize(8.toFloat())
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    setText(getString(R.string.next).uppercase())
                }
            val bullet1 =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#9fbfdf"))
                    layoutParams = RelativeLayout.LayoutParams(10, 10)
                }
            // Vertical block under the title: label, "start - end title" row, bullet, NEXT label,
            // then the next-program row in the same layout.
            programInfoLayout = LinearLayout(requireContext())
            programLayout =
                LinearLayout(requireContext()).apply {
                    addView(startTimeText)
                    addView(nowdash)
                    addView(endTimeText)
                    addView(currentProgramText)
                }
            nextLayout =
                LinearLayout(requireContext()).apply {
                    addView(nowText)
                    addView(durationDash)
                    addView(nextStopText)
                    addView(nextText)
                }
            programInfoLayout!!.apply {
                addView(channelText)
                addView(programLayout)
                addView(bullet1)
                addView(nextLabel)
                addView(nextLayout)
                setPadding(50, 0, 0, 0)
                orientation = LinearLayout.VERTICAL
            }

            // lp fills the container for the outer layout; lp2 spans the width and wraps the
            // height, so the dark banner sits at the bottom.
            val lp =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                )
            val lp2 =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                )
            lp2.setMargins(0, 0, 0, 0)
            lp.setMargins(0, 0, 0, 0)

            val separador2 =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#9fbfdf"))
                    setTextSize(25f)
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    text = "▲"
                }
            val space1 = LinearLayout(requireContext()).apply { addView(separador2) }

            val separador3 =
                TextView(requireContext()).apply {
                    setTextColor(Color.parseColor("#9fbfdf"))
                    setTextSize(25f)
                    setTypeface(
                        Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
                    )
                    text = "▲"
                }
            val space = LinearLayout(requireContext()).apply { addView(separador3) }
            // Rotating the second ▲ by 180 degrees makes it point down.
            space.rotation = 180F

            // Starts GONE; showChannelInfo makes it visible, and hideChannelInfo or the fade timer
            // hides it again.
            channelInfoLayout =
                LinearLayout(requireContext()).apply {
                    addView(
                        LinearLayout(requireContext()).apply {
                            addView(topInfoLayout)
                            addView(programInfoLayout)
                            layoutParams = lp2
                            setPadding(0, 15, 0, 55)
                            setVerticalGravity(Gravity.CENTER)
                            setBackgroundColor(Color.parseColor("#B3202529"))
                        }
                    )
                    visibility = View.GONE
                    layoutParams = lp
                    setHorizontalGravity(Gravity.START)
                    setVerticalGravity(Gravity.BOTTOM)
                    orientation = LinearLayout.HORIZONTAL
                }
            frame.addView(channelInfoLayout)

            isManualSwitch = false
            val refreshToken = rToken
            // Launched in the view model's scope, so the renewal is not cancelled with this view;
            // the token fields below are read from the stored auth response, not from this call.
            viewModel.viewModelScope.launch {
                viewModel.renewToken(refreshToken)
            }

            // The overlay, EPG and premium license code read these copies instead of the DTO.
            token = authRenewResponseDTO.token
            tokenExpire = authRenewResponseDTO.expire
            economicFlag = authRenewResponseDTO.economic
            parentalFlag = authRenewResponseDTO.parental

            // Reloads the channel list in the background once the token is known; an empty or
            // failed result leaves the snapshot from onCreateView in place.
            lifecycleScope.launch {
                refreshChannels()
            }

            parentalRating = authRenewResponseDTO.rating

            // Base used to build channel logo URLs in showChannelInfo.
            logoBaseUrl =
                Config(requireContext(), getPref()).get(PropertiesEnum.BASE_URL)

            userAgent = "mediabox-stb/2.4.0"
            Log.i("PlayerFragment", "userAgent: mediabox-stb/2.4.0")

            loadCategories()
            // Example: with the token expiring 600,000 ms from now the delay is 60,000 ms. A token
            // already past expiry gives a negative delay, and delay() returns at once for that.
            tokenExpireDelay = (tokenExpire - now().time) / 10
            lifecycleScope.launch { renewToken(tokenExpireDelay) }
            previousKeyTime = System.currentTimeMillis()
            currentKeyTime = System.currentTimeMillis()

            // Only premium builds request a DRM license, using the token copied above.
            if (
                java.lang.Boolean.parseBoolean(
                    Config(requireContext(), getPref()).get(PropertiesEnum.IS_PREMIUM)
                )
            ) {
                val premiumToken = token!!
                drmViewModel.viewModelScope.launch {
                    drmViewModel.loadLicense(premiumToken)
                }
            }

            isActive = true
            if (getPref().getString("channel", null) != null)
                getPref().getString("channel", "")!!.toInt()

            // Locale.setDefault changes the process-wide default locale that later formatting
            // calls in this process use.
            val languageToLoad =
                getPref().getString("SELECTED_LANGUAGE", "pt") ?: "pt" // Idioma salvo ou padrão
            val appLocale = Locale(languageToLoad)

            // Atualiza o Locale global
            Locale.setDefault(appLocale)

            // Obtém a configuração base e aplica o novo locale
            val config =
                Configuration(requireContext().resources.configuration).apply { setLocale(appLocale) }

            // Cria o contexto com a nova configuração
            requireContext().createConfigurationContext(config)

            mainActivity.isPlayerActive = true
            digitsInputted = playerBinding.digitsText
            // Read from configuration as text; only "true", ignoring case, locks it.
            isLocked =
                java.lang.Boolean.parseBoolean(
                    Config(requireContext(), getPref()).get(PropertiesEnum.LASTCHAN)
                )

            // Configura a lista de categorias do menu lateral
            val activity = mainActivity
            // The activity's category menu is rebuilt from this fragment's category snapshot, and
            // this fragment is set as the adapter's host.
            val items = categoryList
            val categoryBaseUrl = activity.config?.get(PropertiesEnum.BASE_URL) ?: ""
            activity.categoryAdapter = CategoryAdapter(items, categoryBaseUrl, activity)
            activity.binding.categoryList.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE)
            activity.binding.categoryList.adapter = activity.categoryAdapter
            activity.binding.categoryList.setHasFixedSize(true)
            activity.categoryAdapter.host = this
        }

        // Every non-empty URL the shared streamState emits replaces the media item and starts
        // playback; onCreate and onDestroy reset it to null, so a URL left by an earlier instance
        // is not played.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.streamState.collect { url ->
                if (url.isNullOrEmpty()) return@collect
                exoPlayer.setMediaItem(MediaItem.fromUri(url))
                exoPlayer.prepare()
                exoPlayer.play()
            }
        }

        return playerBinding.root
    }

    fun loadCategories() {
        // Uses the first name from the view model's categories, which may differ from categoryList
        // once refreshChannels has run.
        viewModel.setChannels(viewModel.categories.value.firstOrNull()?.name ?: "", channelList)

        // A fresh flow object is handed to the activity; channelsCache keeps the same list for
        // number lookups.
        mainActivity.channelsFlow = MutableStateFlow(channelList)
        channelsCache = channelList
    }

    fun loadEPG(channel: ChannelDTO) {
        // Cancels both guide jobs so a late result for the previous channel cannot overwrite this
        // one.
        loadEpgJob?.cancel()
        loadGuideJob?.cancel()
        // An empty placeholder is set at once, so the overlay shows no programs from an earlier
        // load while the fetch runs.
        channel.epg = Epg(0, emptyList(), 0)
        loadEpgJob =
            viewLifecycleOwner.lifecycleScope.launch {
                // fetchEpg blocks its thread with runBlocking, so it runs on IO; the result is
                // written back to the channel on the main thread.
                val epg = withContext(Dispatchers.IO) { fetchEpg(channel) }
                channel.epg = epg
            }
    }

    /**
     * Builds a channel's guide for the next 12 hours. It returns an empty Epg without a request
     * when the channel has no guide id or that id returned nothing in the last 15 minutes;
     * otherwise it waits on viewModel.fetchPrograms and reads the result from viewModel.epg. Each
     * call also schedules another channel refresh through startTokenRenewal.
     */
    fun fetchEpg(channel: ChannelDTO): Epg {
        val fetchTimes = epgFetchTimes
        startTokenRenewal(tokenExpireDelay)
        try {
            // Start and end are sent as Unix seconds in text form, not milliseconds.
            val currentUnixTime = System.currentTimeMillis() / 1000
            // Busca as próximas 12 horas
            val endTime = 43200 + currentUnixTime
            val guide = getGuideId(channel) ?: return Epg(channel.id, emptyList(), 0)

            // Um guia vazio não é buscado de novo antes de 15 minutos
            val isRecentlyFetched =
                fetchTimes[guide]?.let { fetchTime ->
                    val cacheDurationMs = TimeUnit.MINUTES.toMillis(15)
                    val shouldCache = System.currentTimeMillis() - fetchTime < cacheDurationMs
                    if (!shouldCache) fetchTimes.remove(guide)
                    shouldCache
                } ?: false

            if (isRecentlyFetched) {
                return Epg(channel.id, emptyList(), 0)
            }

            // Falls back to the stored auth response when token has not been set.
            val authToken = token ?: authRenewResponseDTO.token
            runBlocking {
                viewModel.fetchPrograms(
                    channel.id,
                    guide,
                    authToken,
                    currentUnixTime.toString(),
                    endTime.toString(),
                )
            }
        } catch (e: StringIndexOutOfBoundsException) {
            e.printStackTrace()
        }

        val epg = viewModel.epg.value
        // Only an empty result is recorded, so a guide that returned programs is fetched again on
        // every call.
        if (epg.programsList.isEmpty()) {
            val guide = getGuideId(channel)
            if (guide != null) {
                fetchTimes[guide] = System.currentTimeMillis()
            }
        }
        // -1 (every program already ended, or now falls in a gap) becomes 0, the first program.
        val index = findCurrentProgramIndex(epg)
        epg.currentProgram = if (index >= 0) index else 0
        return epg
    }

    suspend fun refreshChannels() {
        // Does nothing without a token, and does nothing when the fetch returns null or an empty
        // list.
        val authToken = token ?: return
        val list = mainActivity.fetchChannels(authToken)
        if (list.isNullOrEmpty()) return
        // The list and view-model updates run on Main because startTokenRenewal calls this from an
        // IO coroutine.
        withContext(Dispatchers.Main) {
            channelList = list
            loadCategories()
        }
    }

    /**
     * Puts the fragment into the error state: hasError lets playChannel retry the same channel,
     * and the player is stopped and its view hidden. When a channel is known, showMissingSource
     * shows the message; otherwise it is shown here.
     */
    fun onSourceNotFound(error: PlaybackException) {
        Log.w(
            "PlayerFragment",
            "Playback source not found for channelId=${currentChannel?.id}, channelName=${currentChannel?.name}: ${error.message}",
        )
        progressDialog?.dismiss()
        hasError = true
        progressBar.visibility = View.GONE
        exoPlayer.stop()
        exoView.visibility = View.GONE
        val channel = currentChannel
        if (channel != null) {
            showMissingSource(channel)
            return
        }
        errorText?.text = getString(R.string.channel_error)
        errorText?.visibility = View.VISIBLE
        showToast(getString(R.string.channel_error))
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("PlayerFragment", "onDestroy")
        // stopPlayback uses exoView, which is lateinit and set only in onCreateView.
        stopPlayback()
        // Clears the shared view model so the next PlayerFragment starts with no lists and no
        // stream URL, matching onCreate.
        viewModel.mutableCurrentChannels.value = Pair("", emptyList())
        viewModel.mutableCategories.value = emptyList()
        viewModel.streamState.value = null
    }

    /**
     * EventBus delivers remote keys here while the fragment is registered between onStart and
     * onPause. Nothing is handled while the side menu is open. Digit mode accepts only digits,
     * Enter and Back; navigation mode maps the D-pad, Menu and digits, and swallows every other
     * key.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    @Subscribe
    fun onKeyUp(event: Event): Boolean {
        if (mainActivity.isMenuOpen()) {
            return true // Ignorar teclas se o menu estiver aberto
        }

        if (digitMode) {
            // Lógica para Modo de Digitação (números)
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    // Confirmar seleção do canal
                    isManualSwitch = true
                    switchToChannelNumber()
                    return true
                }

                KeyEvent.KEYCODE_0 -> {
                    onDigitInput(0)
                    return true
                }

                KeyEvent.KEYCODE_1 -> {
                    onDigitInput(1)
                    return true
                }

                KeyEvent.KEYCODE_2 -> {
                    onDigitInput(2)
                    return true
                }

                KeyEvent.KEYCODE_3 -> {
                    onDigitInput(3)
                    return true
                }

                KeyEvent.KEYCODE_4 -> {
                    onDigitInput(4)
                    return true
                }

                KeyEvent.KEYCODE_5 -> {
                    onDigitInput(5)
                    return true
                }

                KeyEvent.KEYCODE_6 -> {
                    onDigitInput(6)
                    return true
                }

                KeyEvent.KEYCODE_7 -> {
                    onDigitInput(7)
                    return true
                }

                KeyEvent.KEYCODE_8 -> {
                    onDigitInput(8)
                    return true
                }

                KeyEvent.KEYCODE_9 -> {
                    onDigitInput(9)
                    return true
                }

                // Leaves digit mode and discards the typed number; the digits view is hidden when
                // it exists.
                KeyEvent.KEYCODE_BACK -> {
                    // Cancelar digitação manual
                    digitMode = false
                    channelInput = 0
                    digitsInputted?.text = ""
                    if (digitsInputted != null) {
                        digitsInputted!!.visibility = View.GONE
                        return true
                    }
                }
            }
        } else {
            // Lógica para Modo de Navegação (Cima, Baixo, Menus)
            when (event.keyCode) {
                // Hides the overlay after asking the activity to open its menu.
                KeyEvent.KEYCODE_MENU -> {
                    mainActivity.openMenu(false)
                    hideChannelInfo()
                    return true
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    previousKeyTime = currentKeyTime
                    currentKeyTime = System.currentTimeMillis()
                    // Example: Up presses at 0 ms and 400 ms give a 400 ms gap, so the second
                    // press is scheduled; a press 1500 ms after the last one switches at once.
                    isManualSwitch = (currentKeyTime - previousKeyTime) >= 1000 // 1 second

                    channelNumberText = getString(R.string.channel_number).uppercase()
                    // Runs before previousChannel, so it steps the guide of the channel that was
                    // current before the move.
                    showPreviousProgram()

                    try {
                        programInfoLayout!!.visibility = View.GONE

                        // Only the index changes here; switchChannel or scheduleChannelSwitch
                        // reads the new index. An out-of-range index throws inside this try and is
                        // only printed.
                        viewModel.previousChannel()

                        channelNumberText = getString(R.string.channel_number)
                        if (isManualSwitch) switchChannel() else scheduleChannelSwitch()
                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Measures from currentKeyTime, the last Up or Down press; previousKeyTime is
                    // only moved by Up.
                    isManualSwitch = (System.currentTimeMillis() - currentKeyTime) >= 1000 // 1 second
                    currentKeyTime = System.currentTimeMillis()

                    channelNumberText = getString(R.string.channel_number).uppercase()
                    showPreviousProgram()

                    try {
                        programInfoLayout!!.visibility = View.GONE

                        viewModel.nextChannel()

                        channelNumberText = getString(R.string.channel_number)
                        if (isManualSwitch) switchChannel() else scheduleChannelSwitch()
                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Clears the "inProfile" preference on every Left press, as Enter does.
                    getPref().edit().putBoolean("inProfile", false).apply()

                    // With the overlay visible, Left steps back through the guide instead of
                    // opening the menu.
                    if (channelInfoLayout!!.isShown) {
                        showPreviousProgram()
                        return true
                    }

                    if (isFirstLoad) {
                        isFirstLoad = false
                        // Manually update the menu and enable category mode for navigation
                        val filteredList = viewModel.currentChannels.value.second

                        mainActivity.updateChannelList(
                            viewModel.currentChannels.value.first,
                            filteredList,
                        )
                        mainActivity.selectCategory(viewModel.selectedCategory)

                        mainActivity.showSidePanel() // Show menu first
                        mainActivity.focusCategory(
                            viewModel.selectedCategory,
                        )
                        // Uses the first category of the view model; an empty category list makes
                        // this index throw.
                        mainActivity.showCategory(
                            viewModel.categories
                                .value[0],
                            viewModel.selectedCategory,
                            viewModel.currentChannels
                                .value
                                .second,
                            this@PlayerFragment,
                        )
                    }
                    mainActivity.openMenu(false)

                    return true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Next program info
                    if (viewModel.epg.value.programsList.size > 2) {
                        val channel = viewModel.channelDtoAt(viewModel.currentIndex)
                        val epg = channel.epg ?: return true

                        // Example: with 5 programs and currentProgram 2 the guide moves to 3; at 3
                        // the check 4 > 4 fails, so the last program is never reached this way.
                        if (epg.programsList.size - 1 > epg.currentProgram + 1) {
                            channelNumberText = getString(R.string.next).uppercase()
                            epg.nextProgram()
                            showChannelInfo(channel, false)
                        }
                        val view =
                            programInfoLayout?.findViewById<TextView>(1)
                        if (view != null) {
                            view.text = channelNumberText
                            return true
                        }
                    }
                    return true
                }

                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    getPref().edit().putBoolean("inProfile", false).apply()
                    // A pending delayed Up/Down switch is cancelled and the menu opened with true,
                    // instead of the first-load path below.
                    if (switchChannelTimer != null) {
                        switchChannelTimer!!.cancel()
                        switchChannelTimer = null
                        mainActivity.openMenu(true)
                        return true
                    }
                    if (isFirstLoad) {
                        isFirstLoad = false
                        // Manually update the menu and enable category mode for navigation
                        val filteredList = viewModel.currentChannels.value.second

                        mainActivity.updateChannelList(
                            viewModel.currentChannels.value.first,
                            filteredList,
                        )
                        mainActivity.selectCategory(viewModel.selectedCategory)

                        mainActivity.showSidePanel() // Show menu first
                        mainActivity.focusCategory(
                            viewModel.selectedCategory,
                        )
                        mainActivity.showCategory(
                            viewModel.categories
                                .value[0],
                            viewModel.selectedCategory,
                            viewModel.currentChannels
                                .value
                                .second,
                            this@PlayerFragment,
                        )
                    }
                    mainActivity.openMenu(false)
                    return true
                }

                KeyEvent.KEYCODE_0 -> {
                    onDigitInput(0)
                    return true
                }

                KeyEvent.KEYCODE_1 -> {
                    onDigitInput(1)
                    return true
                }

                KeyEvent.KEYCODE_2 -> {
                    onDigitInput(2)
                    return true
                }

                KeyEvent.KEYCODE_3 -> {
                    onDigitInput(3)
                    return true
                }

                KeyEvent.KEYCODE_4 -> {
                    onDigitInput(4)
                    return true
                }

                KeyEvent.KEYCODE_5 -> {
                    onDigitInput(5)
                    return true
                }

                KeyEvent.KEYCODE_6 -> {
                    onDigitInput(6)
                    return true
                }

                KeyEvent.KEYCODE_7 -> {
                    onDigitInput(7)
                    return true
                }

                KeyEvent.KEYCODE_8 -> {
                    onDigitInput(8)
                    return true
                }

                KeyEvent.KEYCODE_9 -> {
                    onDigitInput(9)
                    return true
                }

                // In navigation mode Back only hides the overlay; the exit dialog comes from the
                // back-press callback registered in onCreate.
                KeyEvent.KEYCODE_BACK -> {
                    if (channelInfoLayout!!.isShown) {
                        hideChannelInfo()
                    }
                }

                else -> {
                    return true
                }
            }
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Both subscriptions are removed together, so no key events or channel broadcasts arrive
        // while the fragment is not in front.
        if (isReceiverRegistered) {
            isReceiverRegistered = false
            EventBus.getDefault().unregister(this)
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(channelReceiver)
        }
        Log.d("PlayerFragment", "onPause")
        // Releases the player; the next onResume builds a new one through playChannel.
        stopPlayback()
    }

    override fun onResume() {
        super.onResume()
        // The first resume of this instance starts playback of the last channel; later resumes
        // take the else branch.
        if (!isResumed) {
            isResumed = true

            // The flag is cleared before the locale is applied, so each language change is applied
            // once.
            if (getPref().getBoolean("languageChanged", false)) {
                getPref().edit().putBoolean("languageChanged", false).apply()
                val language = getPref().getString("SELECTED_LANGUAGE", "pt")
                LocaleHelper.applyLocale(activity as MainActivity, language ?: "pt")

                val newLanguageCode =
                    mainActivity
                        .prefs
                        .getString("SELECTED_LANGUAGE", "pt")
                val appLocale = Locale(newLanguageCode ?: "pt")

                // Atualiza o Locale global
                Locale.setDefault(appLocale)

                // Cria um novo contexto com a configuração atualizada
                val config = Configuration(mainActivity.resources.configuration)
                config.setLocale(appLocale)

                // Aplica a nova configuração ao contexto da Activity
                mainActivity.createConfigurationContext(config)

                val filter = IntentFilter()
                filter.addAction("CHANNEL_PLAYER")
                LocalBroadcastManager.getInstance(requireContext())
                    .registerReceiver(channelReceiver, filter)
            }

            val actionBar = (activity as AppCompatActivity).supportActionBar
            // Throws when the activity has no support action bar.
            actionBar!!.hide()

            Log.d("PlayerFragment", "onResume()")

            if (getPref().getString("channel", null) != null)
                getPref().getString("channel", "")!!.toInt()

            try {
                viewLifecycleOwner.lifecycleScope.launch {
                    refreshChannels()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The player is told to play before resumeLastChannel gives it a media item, so
            // playback begins as soon as one is set.
            exoPlayer.playWhenReady = true
            exoPlayer.play()
            resumeLastChannel()
        } else {
            // onPause released the player; playing the channel again builds a new one.
            playChannel(false, currentChannel?.toChannelData())
        }

        // Read from preferences again rather than from rToken, so a refresh token stored since
        // onCreate is used.
        val refreshToken = getPref().getString("rtoken", "") ?: ""
        // This runs on every resume, not just the first.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.renewToken(refreshToken)
        }
    }

    /**
     * EventBus throws when the same subscriber registers twice, so the flag guards registration of
     * it and of the broadcast receiver. onPause clears it and unregisters both.
     */
    override fun onStart() {
        super.onStart()
        println("onStart was called")
        if (!isReceiverRegistered) {
            isReceiverRegistered = true
            EventBus.getDefault().register(this)
            val filter = IntentFilter()
            filter.addAction("CHANNEL_PLAYER")
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(channelReceiver, filter)
        }
        // Also restored after onStop, which clears it so back presses are ignored while the
        // fragment is stopped.
        isActive = true
    }

    override fun onStop() {
        super.onStop()
        isActive = false
        // Called after onPause has already called stopPlayback in the normal lifecycle order.
        stopPlayback()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The side panel is shown at zero alpha and made opaque 800 ms later on the main looper,
        // so the menu layout is ready before it becomes visible.
        mainActivity.binding.menuContainer.alpha = 0f
        mainActivity.showSidePanel()
        Handler().postDelayed(
            {
                mainActivity.binding.menuContainer.alpha = 1f
            },
            800,
        )

        // Both collectors run in the view's lifecycle scope and stop when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { collectSharedFlow() }
        viewLifecycleOwner.lifecycleScope.launch { observeSharedFlowCoroutine(this@PlayerFragment) }

        // Each channelEvent opens the channel list, which returns early when the list is already
        // visible or no channels are loaded.
        channelListViewModel
            .channelEvent
            .observe(viewLifecycleOwner) { openChannelList() }

        val language = getPref().getString("SELECTED_LANGUAGE", "pt")
        LocaleHelper.applyLocale(requireContext().applicationContext, language ?: "pt")

        val service = VodService(
            Config(requireContext(), getPref()),
            getPref(),
            requireContext()
        )

        // Runs on IO in the fragment's scope, so it continues after the view is destroyed until
        // the fragment itself is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            vodVisibilityCoroutine(service, this@PlayerFragment)
        }
    }

    /**
     * Replaces the player: any existing one is released and a new one is built with decoder
     * fallback and extension renderers off, media audio attributes with audio focus handling, and
     * a pause when the audio output becomes noisy. The built-in controller is turned off because
     * keys arrive through onKeyUp. exoView must be assigned before this runs.
     */
    fun setupPlayer() {
        if (::exoPlayer.isInitialized) {
            exoPlayer.release() // Fecha a instância anterior
            // The listener is detached from the released player so the new player is the only one
            // reporting to it.
            exoPlayer.removeListener(playerListener)
        }

        // Criar TrackSelector
        val trackSelector = DefaultTrackSelector(requireContext())

        val renderersFactory: DefaultRenderersFactory =
            NextRenderersFactory(requireContext())
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

        val audioAttributes =
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build()

        // Criar ExoPlayer
        exoPlayer =
            ExoPlayer.Builder(requireContext(), renderersFactory)
                .setTrackSelector(trackSelector)
                .setAudioAttributes(audioAttributes, true)
                .setHandleAudioBecomingNoisy(true)
                .build()

        exoView.layoutParams =
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT,
            )
        exoView.player = exoPlayer
        exoView.hideController()
        // No on-screen controls are shown or auto-shown; all input comes through onKeyUp.
        exoView.useController = false
        exoView.controllerAutoShow = false

        exoPlayer.addListener(playerListener)
    }

    /**
     * Does nothing when the requested name matches currentChannelName and no error is pending.
     * With an empty current list it swaps in ChannelsFragment instead of playing.
     */
    fun playChannel(switchChannel: Boolean, channel: ChannelData?) {
        hideChannelInfo()
        // Also hides any overlay before the early return, so repeating the current channel only
        // dismisses the info.
        if (currentChannelName == channel?.name && !hasError) return

        errorText!!.visibility = View.GONE

        // Cleared here and on its own by this code; the state handling after this point resets
        // error text and makes the player view visible again.
        isPlaybackReady = false
        exoView.visibility = View.VISIBLE
        if (timerInfo != null) {
            timerInfo!!.cancel()
            channelInfoLayout!!.alpha = 1f
        }

        // An empty shown list replaces this fragment with ChannelsFragment, and nothing is played.
        if (viewModel.currentChannels.value.second.isEmpty()) {
            parentFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, ChannelsFragment())
                .commit()
            return
        }

        // Defaults to the entry at currentIndex and is replaced by the list entry with the
        // requested id. Example: requesting id 7 while the index points at id 3 plays 7 when 7 is
        // in the list, otherwise 3.
        var currentChannel = viewModel.channelAt(viewModel.currentIndex)

        // Atualiza o canal se houver um válido recebido
        viewModel.currentChannels.value.second.forEach { ch ->
            if (channel != null && ch.id == channel.id) currentChannel = ch
        }

        val channelDto = currentChannel.toChannelDTO()
        this.currentChannel = channelDto
        // Taken from the entry at currentIndex, so callers set the index before calling;
        // switchToChannelNumber and playCategoryChannel do.
        currentChannelId = viewModel.channelAt(viewModel.currentIndex).id

        getPref().edit {
            putString("channel", currentChannelId.toString())
        }

        val config = Config(requireContext(), getPref())
        val service = ChannelService(config, getPref())
        // Any text other than "true" (ignoring case) counts as not premium.
        val isPremium = java.lang.Boolean.parseBoolean(config.get(PropertiesEnum.IS_PREMIUM))

        // The channel is looked up on IO and played on Main through PlayerSourceLoader, which
        // shows the missing-source message when it has no usable stream.
        lifecycleScope.launch(Dispatchers.IO) {
            loadChannel(currentChannel, viewModel, service, channelDto, isPremium, switchChannel)
            withContext(Dispatchers.Main) {
                // The overlay is shown only after loadChannel returns, and only for user-initiated
                // switches.
                if (switchChannel) showChannelInfo(channelDto, true)
            }
        }
    }

    /**
     * Fills and shows the overlay for a channel and restarts its 11-second hide timer. It does
     * nothing when the channel is null or the overlay was never built. Program rows are filled
     * only when parental rules allow; loadProgram asks for the current program to be found again
     * from the clock.
     */
    fun showChannelInfo(channel: ChannelDTO?, loadProgram: Boolean) {
        if (channel == null) return
        val infoLayout = channelInfoLayout ?: return

        // Limpa a Toast se já estiver aberto
        if (toast != null) {
            clearProgramInfo()
            toast!!.cancel()
            toast = null
        }
        try {
            val premium: Boolean =
                java.lang.Boolean.parseBoolean(
                    Config(requireContext(), getPref()).get(PropertiesEnum.IS_PREMIUM)
                )
            val platformId = if (premium) "premium" else "app"

            logoView?.let { imageView ->
                val logoUrl = logoBaseUrl + channel.logo + "_200_200?apptype=" + platformId
                imageView.load(logoUrl)
            }
        } catch (e: Exception) {
            System.out.print(e)
        }
        // Uses the rating of the channel at currentIndex, not of the channel passed in. Example:
        // rating 16 shows the program, while 18 or no rating shows it only after parentalUnlocked
        // is set.
        val rating = viewModel.channelDtoAt(viewModel.currentIndex).rating
        if ((rating != null && rating < 18) || viewModel.parentalUnlocked.value) {
            showProgramForChannel(channel, loadProgram)
        }
        titleText?.text = channel.name
        numberView?.text = channel.number.toString()
        ratingView?.text = ratingText
        logoView?.scaleType = ImageView.ScaleType.FIT_CENTER // Ensure the image fits the view

        infoLayout.visibility = View.VISIBLE

        // Cancela o timer anterior e cria um novo para ocultar a informação após um tempo
        if (timerInfo != null) {
            timerInfo!!.cancel()
            // The alpha is reset because a running fade may have been stopped partway through.
            infoLayout.alpha = 1f
        }
        timerInfo = FadeTimer(this@PlayerFragment, 11000, 0)
        timerInfo!!.start()
    }

    fun showProgramForChannel(channel: ChannelDTO?, isFirst: Boolean) {
        val epg = channel?.epg

        // No guide or an empty one clears the program rows instead of leaving old text.
        if (epg == null || epg.programsList.isEmpty()) {
            clearProgramInfo()
            return
        }

        // True finds the current program from the clock; false keeps the position the user stepped
        // to with Left or Right.
        if (isFirst) {
            epg.currentProgram = findCurrentProgramIndex(epg).takeIf { it >= 0 } ?: 0
        }
        showProgramInfo(epg)
    }

    /**
     * Stops playback and hides the video before the premium message. A new dialog is created only
     * when none is showing, so repeated calls do not stack dialogs.
     */
    fun showPremiumDialog() {
        stopPlayback()
        exoView.visibility = View.INVISIBLE
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("")
        builder.setMessage(getString(R.string.premium_message))
        builder.setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
        if (premiumDialog == null || premiumDialog?.isShowing == false) {
            val dialog = builder.create()
            premiumDialog = dialog
            dialog?.show()
        }
    }

    /**
     * Cancels the guide and stream jobs first, so no late result touches the released player. The
     * player is released, and the next playback needs setupPlayer or playChannel to build a new
     * one.
     */
    fun stopPlayback() {
        loadEpgJob?.cancel()
        loadGuideJob?.cancel()
        loadStreamJob?.cancel()

        exoView.visibility = View.GONE
        isStopped = true

        exoPlayer.release()
        exoPlayer.pause()
        exoPlayer.release()
    }

    /**
     * Plays a channel found outside the shown list by switching to the first category with the
     * full channelsCache. A channel id not in the cache, or no categories at all, only shows the
     * channel-error toast.
     */
    fun playCategoryChannel(channelData: ChannelData) {
        val category = categoryList.firstOrNull()

        if (category != null) {
            viewModel.setChannels(category.name, channelsCache)
            savedState = Pair(category.name, channelsCache)

            val channelId = channelData.id
            val channelIndex = channelsCache.indexOfFirst { it.id == channelId }

            if (channelIndex >= 0) {
                // The index is set before playChannel, which reads the channel at currentIndex to
                // save the current id.
                viewModel.currentIndex = channelIndex
                val channel = channelData.toChannelDTO()
                playChannel(true, channelData)
                loadEPG(channel)
                showChannelInfo(channel, true)
                mainActivity.updateChannelList(category.name, channelsCache)
                // The menu is shown at category index 0, matching the first category used above.
                mainActivity.showCategory(category, 0, channelsCache, this)
            } else {
                showToast(getString(R.string.channel_error))
            }
        } else {
            showToast(getString(R.string.channel_error))
        }
    }

    /**
     * Keeps at most one toast: an earlier one is cancelled before the new one is shown.
     */
    fun showToast(text: String) {
        if (toast != null) {
            toast!!.cancel()
            // Remover a referência à Toast após cancelá-la
            toast = null
        }

        toast = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT)
        toast?.show()
    }

    /**
     * Adds one digit to the typed channel number and restarts the 5-second timer. A digit is
     * appended only while the value is below 9999, so 1234 still becomes 12345, while later digits
     * after a value of at least 9999 are dropped but still restart the timer.
     */
    fun onDigitInput(digit: Int) {
        digitMode = true
        timerDigits?.cancel()
        if (toast != null) {
            toast!!.cancel()
            toast = null
        }
        // Hides the overlay so the typed digits are not hidden behind it.
        hideChannelInfo()
        if (channelInput < 9999) {
            channelInput = channelInput * 10 + digit
            digitsInputted?.text = channelInput.toString()
            digitsInputted?.visibility = View.VISIBLE
        }
        timerDigits = FadeTimer(this, 5000, 1)
        timerDigits!!.start()
    }

    fun hideChannelInfo() {
        // The alpha is restored so the next show starts fully opaque even if a fade was in
        // progress.
        timerInfo?.cancel()
        channelInfoLayout?.visibility = View.GONE
        channelInfoLayout?.alpha = 1f
        showInfo = false
    }

    /**
     * Releases the player before asking to confirm exit. Confirming finishes the whole task;
     * cancelling dismisses the dialog. The dismiss listener rebuilds the player and replays the
     * current channel. A dialog is shown only when none is already showing.
     */
    fun showExitDialog() {
        playerBinding.progressBar.visibility = View.GONE
        mainActivity.closeDrawer()
        exoPlayer.release()
        val dialog =
            ChannelDialog(
                requireContext(),
                getString(R.string.confirmation),
                getString(R.string.want_to_exit),
                getString(R.string.exit),
                getString(R.string.cancel),
                { mainActivity.finishAffinity() },
                { progressDialog?.dismiss() },
            )
        // The countdown starts before the check below, even when an earlier dialog is still
        // showing.
        ChannelCountdownTimer(this, dialog).start()

        if (progressDialog == null || progressDialog?.isShowing == false) {
            progressDialog = dialog
            // The back-press callback ignores presses while the dialog is up; dismissal turns it
            // back on.
            dialog.setOnShowListener { isActive = false }

            progressDialog?.setOnDismissListener {
                isActive = true
                setupPlayer()
                playChannel(false, currentChannel?.toChannelData())
            }
            progressDialog?.show()
        }
    }

    /**
     * Logs which stream kinds the channel has, then shows the same error state as onSourceNotFound
     * and marks hasError so the channel can be retried.
     */
    fun showMissingSource(channel: ChannelDTO) {
        Log.d(
            "PlayerFragment",
            "STB source missing: channelId=${channel.id}, channelName=${channel.name}, hasDash=${!channel.dash.isNullOrBlank()}, hasHls=${!channel.hls.isNullOrBlank()}",
        )

        hasError = true
        progressBar.visibility = View.GONE
        exoView.visibility = View.GONE

        errorText?.text = getString(R.string.channel_error)
        errorText?.visibility = View.VISIBLE

        showToast(getString(R.string.channel_error))
    }

    /**
     * Rebuilds the activity's channel list from savedState, skipping when it is already visible or
     * no channels are shown. Focus moves to the list after 500 ms, once the new adapter has laid
     * out, and the view model is reset to the same saved list.
     */
    fun openChannelList() {
        if (!mainActivity.isChannelListVisible && viewModel.currentChannels.value.second.isNotEmpty()) {
            val activity = mainActivity
            val list = savedState.second
            val title = savedState.first
            val baseUrl = activity.config?.get(PropertiesEnum.BASE_URL) ?: ""
            val adapter = ChannelAdapter(list, activity, baseUrl) { activity.onChannelSelected(it) }
            activity.channelAdapter = adapter
            activity.binding.channelList.adapter = adapter
            activity.binding.channelList.adapter?.notifyDataSetChanged()
            activity.channelAdapter.host = this
            activity.setChannelListTitle(title)
            Handler().postDelayed({ activity.binding.channelList.requestFocus() }, 500L)
            mainActivity.updateChannelList(savedState.first, savedState.second)
            viewModel.setChannels(savedState.first, savedState.second)
        }
    }

    fun clearProgramInfo() {
        currentProgramText?.text = ""
        startTimeText?.text = ""
        endTimeText?.text = ""
        nowText?.text = ""
        nextText?.text = ""
        nextStopText?.text = ""
    }

    /**
     * Steps the guide of the channel at currentIndex back one program and redraws the overlay
     * without finding the current program again. When currentProgram is 0 or 1 before the step,
     * the label reverts to the channel-number text, since the step lands on the start of the
     * guide.
     */
    fun showPreviousProgram() {
        val channel = viewModel.channelDtoAt(viewModel.currentIndex)

        val epg = channel.epg ?: return
        if (epg.currentProgram <= 1) channelNumberText = getString(R.string.channel_number).uppercase()
        epg.prevProgram()
        showChannelInfo(channel, false)
        (programInfoLayout?.findViewById<TextView>(1))?.text = channelNumberText
    }

    /**
     * Fills the current and next program rows. Fields are taken by position as start, stop and
     * title. When the current program is the last one, the next row repeats it. Example: 3
     * programs with currentProgram 2 show program 2 in both rows.
     */
    fun showProgramInfo(epg: Epg?) {
        clearProgramInfo()
        // The texts are cleared first, so an out-of-range index leaves empty rows rather than old
        // ones.
        if (epg == null || epg.programsList.size <= epg.currentProgram) return
        val (start, stop, title) = epg.programsList[epg.currentProgram]
        val next = if (epg.currentProgram + 1 < epg.programsList.size) {
            epg.programsList[epg.currentProgram + 1]
        } else {
            epg.programsList[epg.currentProgram]
        }
        val (nextStart, nextStop, nextTitle) = next
        startTimeText?.text = formatTime(start)
        currentProgramText?.text = title
        endTimeText?.text = formatTime(stop)
        nowText?.text = formatTime(nextStart)
        nextText?.text = nextTitle
        nextStopText?.text = formatTime(nextStop)
        programInfoLayout?.visibility = View.VISIBLE
    }

    /**
     * Shows the overlay for the channel at the new index at once and restarts a 1250 ms countdown,
     * so quick Up/Down presses only update the overlay while the count starts again from the last
     * press. An index outside the shown list throws and is caught by the key handler.
     */
    fun scheduleChannelSwitch() {
        val category = viewModel.currentChannels.value
        val channel = category.second[viewModel.currentIndex].toChannelDTO()
        showChannelInfo(channel, true)

        switchChannelTimer?.cancel()
        switchChannelTimer =
            ChannelCountdownTimer(this, channel, 1250).start()
    }

    fun playSelectedChannel() {
        try {
            // Looks the channel up by currentChannelName, so playChannel receives a channel whose
            // name matches the current one.
            playChannel(false, viewModel.findChannel(currentChannelName))
        } catch (e: Exception) {
            Log.i("PlayerFragment", e.message!!)
        }
    }

    /**
     * Immediate switch to the channel at currentIndex: the overlay is shown, a pending delayed
     * switch is cancelled, then the channel is played and its guide loaded. Only JSONException is
     * caught here; other exceptions reach the caller.
     */
    fun switchChannel() {
        try {
            val channel = viewModel.currentChannels.value.second[viewModel.currentIndex].toChannelDTO()
            showChannelInfo(channel, true)
            switchChannelTimer?.cancel()
            playChannel(true, channel.toChannelData())
            loadEPG(channel)
        } catch (e: JSONException) {
            println("Can't get channel data!")
        }
    }

    fun switchToChannelNumber() {
        val shownChannels = viewModel.currentChannels.value.second
        // The shown category is searched first, then the full cache. Example: typing 12 while
        // channel 12 is only in another category goes through playCategoryChannel.
        val requestedChannel =
            shownChannels.find { it.number.toInt() == channelInput } ?: channelsCache.find {
                it.number.toInt() == channelInput
            }

        // Input state is cleared before the lookup result is used, so a failed lookup also leaves
        // digit mode. A number confirmed with Enter stops the 5 s timer that would confirm it again.
        timerDigits?.cancel()
        digitMode = false
        channelInput = 0
        digitsInputted?.text = ""
        digitsInputted?.visibility = View.GONE

        requestedChannel?.let { channel ->
            try {
                val channelIndex = viewModel.currentChannels.value.second.indexOfFirst {
                    it.id == channel.id
                }
                // Found in the shown list: play at its index. Otherwise playCategoryChannel
                // switches to the first category.
                if (channelIndex >= 0) {
                    viewModel.currentIndex = channelIndex
                    val channelDto = channel.toChannelDTO()
                    playChannel(true, channel)
                    loadEPG(channelDto)
                    showChannelInfo(channelDto, true)
                } else {
                    playCategoryChannel(channel)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showToast(getString(R.string.channel_error))
            }
        } ?: showToast(getString(R.string.channel_error))
    }

    /**
     * Waits interval milliseconds on IO and then reloads the channel list through refreshChannels;
     * no token request is made here. It runs in the fragment's scope, so it is cancelled when the
     * fragment is destroyed.
     */
    fun startTokenRenewal(interval: Long) {
        lifecycleScope.launch(Dispatchers.IO) {
            delay(interval)
            refreshChannels()
        }
    }

    /**
     * Java callers use this getter name, since the property's own getter was renamed.
     */
    fun getViewModel(): ChannelViewModel = viewModel

    /**
     * Plays the last channel (LASTCHAN) or the first one. Without channels, playChannel opens
     * ChannelsFragment, which loads them and comes back.
     */
    fun resumeLastChannel() {
        // Later resumes take the playChannel branch in onResume instead.
        if (!isFirstPlay) return
        isFirstPlay = false
        if (viewModel.currentChannels.value.second.isEmpty()) {
            playChannel(true, null)
        } else {
            viewLifecycleOwner.lifecycleScope.launch(block = asBlock<Unit>(ResumeLastChannelLambda(this, null)))
        }
    }

    /**
     * Loads the channel list again with the current token and updates the shown lists in place.
     */
    suspend fun fetchChannels() {
        val list = mainActivity.fetchChannels(token ?: return) ?: return
        // The shown lists are updated on Main because the fetch may finish on another dispatcher.
        withContext(Dispatchers.Main) { updateCategoryChannels(list) }
    }

    /**
     * Loads the channel's guide for the overlay, replacing an earlier load.
     */
    fun startEpgLoad(channel: ChannelDTO) {
        // Shares loadEpgJob with loadEPG, so starting either kind of load cancels the other.
        loadEpgJob?.cancel()
        loadEpgJob = viewLifecycleOwner.lifecycleScope.launch { loadEpg(channel) }
    }

    internal fun playerSourceLoader(result: ResourceSuccessError<*>, channel: ChannelDTO?, isPremium: Boolean, startPaused: Boolean) {
        // Returns without loading when the channel is null; the loader runs in the view's scope
        // and stops with the view.
        PlayerSourceLoader(viewLifecycleOwner.lifecycleScope, this, result, channel ?: return, isPremium, startPaused).load()
    }

    /**
     * A channel that could not be looked up offers the exit dialog.
     */
    fun errorRecoveryAction() {
        lifecycleScope.launch(block = asBlock<Unit>(RefreshLambda(this, null)))
    }

    /**
     * Stream requests carry the current token, so playlists refreshed after a renewal stay valid.
     */
    fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        // Example: with token N, a request for ?a=1&t=O becomes ?a=1&t=N, keeping the other
        // parameters in order. The request is returned unchanged when it has no "t", when "t"
        // already equals the token, or when no token is set. Because parameter names are taken as
        // a set, a repeated parameter is kept once, with its first value.
        val uri = dataSpec.uri
        val current = token
        val sent = uri.getQueryParameter("t")
        if (current == null || sent == null || sent == current) return dataSpec
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.forEach { builder.appendQueryParameter(it, if (it == "t") current else uri.getQueryParameter(it)) }
        return dataSpec.withUri(builder.build())
    }

    companion object {
        @JvmStatic
        fun startEpgLoad(fragment: PlayerFragment, channel: ChannelDTO) = fragment.startEpgLoad(channel)

        @JvmStatic
        fun loadChannel(fragment: PlayerFragment, channel: ChannelDTO): Any = fragment.playChannel(true, channel.toChannelData())

        /**
         * The coroutine bodies written as Java suspend lambdas, typed for launch, async and withContext.
         */
        @Suppress("UNCHECKED_CAST")
        internal fun <T> asBlock(lambda: Any): suspend CoroutineScope.() -> T = lambda as suspend CoroutineScope.() -> T

        @JvmStatic
        fun findCurrentProgramIndex(epg: Epg?): Int {
            val programs = epg?.programsList ?: emptyList()
            if (programs.isEmpty()) return 0

            val now = Date()

            val currentIndex = programs.indexOfFirst { program ->
                !now.before(program.start) && now.before(program.stop)
            }

            if (currentIndex >= 0) {
                return currentIndex
            }

            return when {
                now.before(programs.first().start) -> 0
                else -> -1
            }
        }

        @JvmStatic
        fun formatTime(date: Date): String = SimpleDateFormat("HH:mm").format(date)

        // Extrai o id do guia de um caminho ".../channels/<id>/guide"
        @JvmStatic
        fun getGuideId(channel: ChannelDTO): String? {
            // Example: ".../channels/42/guide" gives "42". Without "/channels/", everything before
            // "/guide" is kept, so "abc/guide" gives "abc". A blank result or a path without
            // "/guide" gives null.
            val guide = channel.guide.takeIf { !it.isBlank() && it.contains("/guide") }
            if (guide != null) {
                val guideId = guide.substringAfter("/channels/").substringBefore("/guide")
                if (!guideId.isBlank()) return guideId
            }
            return null
        }

        @JvmStatic
        fun now(): Date = Calendar.getInstance().time
    }
}
