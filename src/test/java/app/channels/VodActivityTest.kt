/*
 * Runs VodActivity under Robolectric against StubServer and checks the sign-in renewal, the
 * category list, the error countdown with its growing retry delay, and giving up after repeated
 * failed renewals. signIn stores the server's base URL and refresh token, then runs a first
 * renewal so the activity starts signed in. Tests then start the activity and poll the main looper
 * through waitFor until the fragment reaches the state being checked. Some tests break the server
 * by appending "fail/" to the stored base URL, so every later request goes to failing paths.
 */
package app.channels

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import auth.TokenRequest
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.VodActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class VodActivityTest {
    private val server = StubServer.start(0)
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("Storage", Context.MODE_PRIVATE)
    /**
     * This one shadow looper is shared by every waitFor and idleFor call, so they all advance the
     * same main-thread virtual clock.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun stop() = server.stop()

    private fun signIn() {
        // commit rather than apply, so the values are on disk before TokenRequest reads them.
        prefs.edit().putString("baseUrl", server.baseUrl()).putString("rtoken", StubServer.REFRESH_TOKEN).commit()
        runBlocking { TokenRequest(app, prefs).execute(StubServer.REFRESH_TOKEN) }
    }

    /**
     * Each pass runs the main-looper tasks that are due, moves the virtual clock by step, then
     * sleeps 10 ms of real time so background network threads can progress. It fails with "timed
     * out" after 10 real seconds.
     */
    private fun waitFor(step: Duration = Duration.ZERO, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            looper.idleFor(step)
            Thread.sleep(10)
        }
    }

    private fun start() = Robolectric.buildActivity(VodActivity::class.java).setup().get()

    /**
     * Returns null until the fragment has been added to vodContainer.
     */
    private fun VodActivity.vod() = supportFragmentManager.findFragmentById(R.id.vodContainer) as VodFragment?

    /** Renewal stores the new sign-in, then the list shows the VOD categories. */
    @Test
    fun renewedSignInShowsVodCategories() {
        signIn()
        val signedIn = prefs.getString("userData", null)
        val activity = start()
        // The server has three VOD categories, so a count of 3 means the whole list has loaded.
        waitFor { activity.vod()?.listFragment?.listAdapter?.count == 3 }
        val fragment = activity.vod()!!
        // A changed "userData" shows that the activity renewed the sign-in itself rather than
        // reusing the one from signIn.
        assertNotEquals(signedIn, prefs.getString("userData", null))
        assertEquals("Action", fragment.listFragment.listAdapter!!.getItem(0))
        assertEquals(View.VISIBLE, fragment.vodFrag.visibility)
        assertEquals(View.GONE, fragment.errorFrag.visibility)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    /** A failed load counts down from 5 s, reloads at zero, and the second error waits 10 s. */
    @Test
    fun failedLoadCountsDownAndReloadsWithDoubledDelay() {
        signIn()
        // The server fails from the moment the renewal stores the new sign-in.
        val failAfterRenewal = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key == "userData") p.edit().putString("baseUrl", server.baseUrl() + "fail/").commit()
        }
        // The listener is registered only after signIn's own renewal, so that first renewal still
        // goes to the working server.
        prefs.registerOnSharedPreferenceChangeListener(failAfterRenewal)
        val activity = start()
        // The first failure shows a countdown starting at "5s".
        waitFor { activity.errorCount == 1 && activity.vod()?.timeoutTextView?.text?.toString() == "5s" }
        val first = activity.vod()!!
        assertEquals(View.VISIBLE, first.errorFrag.visibility)
        assertEquals(View.GONE, first.vodFrag.visibility)
        // One second of looper time moves the countdown from 5s to 4s.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("4s", first.timeoutTextView.text.toString())
        assertEquals(View.VISIBLE, first.timeoutTextView.visibility)
        // The other four seconds bring the countdown to zero and start the reload. That reload
        // fails too, because the base URL still points at "fail/".
        looper.idleFor(Duration.ofSeconds(4))
        waitFor { activity.errorCount == 2 && activity.vod()?.timeoutTextView?.text?.toString() == "10s" }
        // The reload replaces the fragment with a new instance. The second error then starts at 10
        // s, double the first delay.
        assertNotSame(first, activity.vod())
        assertEquals(10, activity.retryDelay)
    }

    /** The third failed renewal finishes the activity without loading the catalogue. */
    @Test
    fun thirdFailedRenewalFinishes() {
        signIn()
        // Every renewal the activity tries now fails. signIn's renewal already ran against the
        // working server, so it is not counted.
        prefs.edit().putString("baseUrl", server.baseUrl() + "fail/").commit()
        val activity = start()
        // Each pass advances 500 ms of looper time so the activity's retries, which may be
        // delayed, get to run.
        waitFor(Duration.ofMillis(500)) { activity.isFinishing }
        // Exactly three renewal attempts are made before the activity finishes.
        assertEquals(3, server.requests().count { "/fail/auth/renew" in it })
        assertNull(activity.vod())
    }
}
