/*
 * Runs MainActivity's live-TV player under Robolectric against a fresh StubServer per test,
 * driving it with key presses, clicks, dialogs and broadcasts. Before each test, signIn stores the
 * server's address and refresh token and renews once. start then saves the channel to open and
 * builds the activity. Each test advances the main looper's virtual clock with idleFor, and polls
 * through waitFor while network work runs on real threads. Checks are made on player views and on
 * the log of requests the server received, counted by their "METHOD path" prefix.
 */
package player

import android.animation.AnimationHandler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import auth.TokenRequest
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.MainActivity
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/**
 * The live-TV jobs, run from the launcher against the stand-in server. The channels, in list
 * order: 10, 11, 16 (News), 12, 13 (Sports), 14, 15 (Movies).
 */
@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private lateinit var server: StubServer
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller on every use, so the value always reflects the current test's
     * controller.
     */
    private val activity get() = controller.get()
    /**
     * Looked up on every use because the fragment can be replaced while a test runs.
     */
    private val player get() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PlayerFragment
    /**
     * A getter because each test has its own Application and therefore its own preferences object.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("Storage", Context.MODE_PRIVATE)

    @Before
    fun signIn() {
        // Robolectric makes a new Application for each test; lifecycle keeps the first one's
        // AndroidViewModelFactory in a static, so it is dropped here.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Port 0 gives each test a free port, and the base URL below follows it.
        server = StubServer.start(0)
        prefs.edit().putString("baseUrl", server.baseUrl()).putString("rtoken", StubServer.REFRESH_TOKEN).commit()
        // Renewing here means the activity starts with a sign-in already stored.
        runBlocking { TokenRequest(RuntimeEnvironment.getApplication(), prefs).execute(StubServer.REFRESH_TOKEN) }
    }

    @After
    fun stop() {
        // The activity is ended so that none of its work runs on into the next test.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The wait is longer than in the other tests. A timeout message lists every request the
        // server saw, to show how far the app got.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; requests: ${server.requests()}" }
            // Runs 10 ms of looper time, then sleeps 10 ms of real time so network threads can
            // answer.
            idleFor(10)
            Thread.sleep(10)
        }
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Requests are logged as strings beginning with the method and path, so prefixes select them.
     */
    private fun count(prefix: String) = server.requests().count { it.startsWith(prefix) }

    private fun stream(id: Int) = "GET /live/$id/"

    /**
     * The trailing "?" stops channel 1 from also counting requests for channels 10 to 16.
     */
    private fun lookups(id: Int) = count("GET /channels/$id?")

    private fun start(lastChannel: Int) {
        // The player opens the channel stored under "idLastChannel".
        prefs.edit().putInt("idLastChannel", lastChannel).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first lookup of that channel shows the player has got as far as loading it.
        waitFor("channel $lastChannel") { lookups(lastChannel) > 0 }
    }

    private fun press(vararg keyCodes: Int) = keyCodes.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        // Running due main-looper tasks after each key lets undelayed handlers react before the
        // next key is pressed.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun row(list: RecyclerView, position: Int): View {
        // RecyclerView creates view holders only after measure and layout. 600×900 gives room for
        // the rows used here, and !! fails if the requested position is not laid out.
        list.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 900)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun startRenewsLoadsAndPlaysTheLastChannelWithItsOverlay() {
        start(12)
        // The token is read from the player so the stream URL can be matched against it.
        val token = player.token!!
        waitFor("the stream") { count(stream(12)) > 0 }
        assertTrue(server.requests().any {
            // The stream request carries the channel and token in its query, and the app's type
            // and user agent as headers, which the server logs at the end of the line.
            it.startsWith("GET /live/12/manifest.mpd?ch=12&t=$token ") && it.endsWith("X-App-Type=app User-Agent=mediabox-stb/2.4.0")
        })
        // More than one renewal means the player renewed again on top of signIn's renewal.
        assertTrue(count("GET /auth/token?refresh=${StubServer.REFRESH_TOKEN}") > 1)
        assertTrue(count("GET /categories?t=") > 0)
        waitFor("the overlay") { player.channelInfoLayout?.visibility == View.VISIBLE }
        assertEquals("12", player.numberView!!.text.toString())
        assertEquals("Sport Live", player.titleText!!.text.toString())
        waitFor("the logo") { count("GET /logos/12_200_200?apptype=app") > 0 }
        // The overlay shows again when the stream gets ready, which happens at a real-time moment.
        repeat(3) { if (player.channelInfoLayout!!.visibility == View.VISIBLE) idleFor(11_500) }
        assertEquals(View.GONE, player.channelInfoLayout!!.visibility)
    }

    @Test
    fun upAndDownSwitchAtOnceOrAfterTheLastFastPress() {
        start(10)
        // 1.1 s of real time between presses keeps each press from counting as a fast repeat, so
        // each one switches channel at once.
        Thread.sleep(1_100)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("channel 11") { lookups(11) == 1 }
        Thread.sleep(1_100)
        press(KeyEvent.KEYCODE_DPAD_UP)
        waitFor("channel 10 again") { lookups(10) == 2 }
        Thread.sleep(1_100)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("channel 11 again") { lookups(11) == 2 }
        // Two quick presses from 11 move past 16 to 12 in list order. The number shows 12
        // immediately, but nothing is loaded yet.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("12", player.numberView!!.text.toString())
        idleFor(1_000)
        // After 1 s of looper time, neither 16 nor 12 has been looked up.
        assertEquals(0, lookups(16) + lookups(12))
        idleFor(300)
        waitFor("channel 12") { lookups(12) == 1 }
        // Only the last channel reached is loaded. Channel 16, which was passed over, is never
        // requested.
        assertEquals(0, lookups(16))
    }

    @Test
    fun digitsThenEnterSwitchToThatNumber() {
        start(10)
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2)
        assertEquals("12", player.digitsInputted!!.text.toString())
        press(KeyEvent.KEYCODE_ENTER)
        waitFor("channel 12") { lookups(12) == 1 }
        press(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9)
        // No Enter is pressed for 99. After 5 s of looper time the typed number is still handled,
        // and since no channel has number 99 the toast is shown.
        idleFor(5_000)
        assertEquals(activity.getString(R.string.channel_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun guideShowsNowAndNextAndStepsWithRightAndLeft() {
        start(10)
        // The guide is fetched only after a delay, so looper time is advanced before polling.
        idleFor(3_000)
        waitFor("the guide") { player.currentProgramText!!.text.isNotEmpty() }
        val epg = player.currentChannel!!.epg!!
        assertTrue(epg.programsList.all { it.stop.after(Date()) })
        val utc = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Now is rounded down to the half hour: 10:47 UTC gives 10:30. The server's programs start
        // on half hours and carry their UTC start time in the title, so the current program reads
        // "News One 10:30" and the next one "News One 11:00".
        val slot = System.currentTimeMillis() / 1_800_000 * 1_800_000
        assertEquals("News One " + utc.format(Date(slot)), player.currentProgramText!!.text.toString())
        assertEquals("News One " + utc.format(Date(slot + 1_800_000)), player.nextText!!.text.toString())
        // With the overlay showing, Right moves the current line one program forward and Left
        // moves it back.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("News One " + utc.format(Date(slot + 1_800_000)), player.currentProgramText!!.text.toString())
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("News One " + utc.format(Date(slot)), player.currentProgramText!!.text.toString())
    }

    @Test
    fun sideMenuFiltersByCategoryAndPlaysTheChosenChannel() {
        start(10)
        // With the overlay hidden, Left opens the side menu instead of stepping through the guide.
        player.hideChannelInfo()
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        idleFor(1_000)
        assertTrue(activity.isMenuOpen())
        assertEquals(3, activity.binding.categoryList.adapter!!.itemCount)
        assertEquals(7, activity.channelAdapter.itemCount)
        row(activity.binding.channelList, 0)
        // Laying the rows out again after notifyDataSetChanged must not start more animations.
        val animations = AnimationHandler.getAnimationCount()
        activity.channelAdapter.notifyDataSetChanged()
        row(activity.binding.channelList, 0)
        assertEquals(animations, AnimationHandler.getAnimationCount())
        // Category 1 is Sports, and the channel list narrows to its channels, 12 and 13.
        row(activity.binding.categoryList, 1).performClick()
        assertEquals(listOf(12, 13), activity.channelAdapter.channels.map { it.id })
        row(activity.binding.channelList, 0).performClick()
        waitFor("channel 12") { lookups(12) == 1 }
        idleFor(1_000)
        // After a channel is chosen, the menu closes within 1 s of looper time.
        assertFalse(activity.isMenuOpen())
    }

    @Test
    fun ratedChannelAsksForThePin() {
        // Channel 14 needs a PIN, so the PIN dialog opens before it plays.
        start(14)
        waitFor("the PIN dialog") { player.exitDialog?.isShowing == true }
        val dialog = player.exitDialog!!
        val pin = shadowOf(dialog).view as EditText
        assertEquals(InputType.TYPE_CLASS_NUMBER, pin.inputType and InputType.TYPE_MASK_CLASS)
        pin.setText("0000")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A wrong PIN clears the field and shows invalid_pin in the dialog, which stays open.
        assertEquals("", pin.text.toString())
        assertEquals(activity.getString(R.string.invalid_pin), shadowOf(dialog).message.toString())
        pin.setText(StubServer.PIN)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("hide", player.parentalFlag)
        // With the right PIN, parentalFlag becomes "hide" and playback is both requested and past
        // the idle state.
        assertTrue(player.exoPlayer.playWhenReady && player.exoPlayer.playbackState != Player.STATE_IDLE)
    }

    @Test
    fun backOpensTheExitDialogThatCancelsOrExits() {
        start(10)
        player.hideChannelInfo()
        press(KeyEvent.KEYCODE_BACK)
        val dialog = player.progressDialog!!
        assertTrue(dialog.isShowing)
        idleFor(2_500)
        // After 2.5 s of looper time the exit countdown reads back_in_x with 7.
        assertEquals(String.format(activity.getString(R.string.back_in_x), 7), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancelling the exit plays the channel again, which means a second lookup.
        waitFor("the channel again") { lookups(10) == 2 }
        player.hideChannelInfo()
        press(KeyEvent.KEYCODE_BACK)
        // The positive button ends the activity.
        player.progressDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(100)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingStreamsShowTheirErrors() {
        start(11)
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER)
        // Channel 13 exists but has no stream.
        waitFor("no stream") { player.errorText!!.text == activity.getString(R.string.no_stream_available) }
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER)
        waitFor("the channel error") { player.errorText!!.text == activity.getString(R.string.channel_error) }
        // Channel 15's stream is requested, and its failure then shows channel_error.
        assertTrue(server.requests().any { it.startsWith(stream(15)) })
    }

    @Test
    fun backgroundJobsRenewRefreshAndFollowTheServer() {
        start(10)
        // The player shows the account's user name, which the server gives as the SHA-256 of its
        // PIN.
        waitFor("the account") { player.userNameText == StubServer.sha256(StubServer.PIN) }
        waitFor("the VOD entry") { activity.binding.vodButton.visibility == View.VISIBLE }
        val renewals = count("GET /auth/token")
        val refreshes = count("GET /categories")
        // Advancing past tokenExpireDelay makes the scheduled renewal and the category refresh
        // each send at least one more request.
        idleFor(player.tokenExpireDelay + 1_000)
        waitFor("the scheduled renewal and refresh") { count("GET /auth/token") > renewals && count("GET /categories") > refreshes }
        runBlocking { player.updateCategoryChannels(emptyList()) }
        // An empty category list leaves the current channel list empty.
        assertTrue(player.viewModel.currentChannels.value.second.isEmpty())
    }

    @Test
    fun comingBackPlaysAgainAndTakesBroadcastKeys() {
        start(10)
        // Going through stop and start again plays the channel anew, so it is looked up a second
        // time.
        controller.pause().stop().start().resume()
        waitFor("channel 10 again") { lookups(10) == 2 }
        Thread.sleep(1_100)
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(Intent("CHANNEL_PLAYER").putExtra("keyCode", KeyEvent.KEYCODE_DPAD_DOWN))
        waitFor("channel 11") { lookups(11) == 1 }
    }

    @Test
    fun resumingDoesNotWaitForTheTokenRenewal() {
        start(10)
        controller.pause()
        // The socket listens with a backlog of one but never accepts, so a renewal sent to it gets
        // no reply.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            prefs.edit().putString("baseUrl", "http://127.0.0.1:${silent.localPort}/").commit()
            val begin = System.currentTimeMillis()
            controller.resume()
            // resume returns within 5 real seconds even though the renewal cannot finish, so it
            // does not wait for the renewal.
            assertTrue(System.currentTimeMillis() - begin < 5_000)
        }
    }
}
