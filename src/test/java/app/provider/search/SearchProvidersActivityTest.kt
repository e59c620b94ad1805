/*
 * Runs SearchProvidersActivity under Robolectric against StubServer, checking how the provider
 * list filters as the user types, the snackbar shown when the list fails to load, and how a chosen
 * provider's address is checked and saved. open points the stored base URL at the server, sets up
 * the activity and waits until it has either providers or an error. Each test then changes the
 * search input or clicks rows, and polls the main looper with waitFor, because filtering and
 * loading finish asynchronously.
 */
package app.provider.search

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.auth.searchProviders.SearchProvidersActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchProvidersActivityTest {
    private val server = StubServer.start(0)
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Storage", Context.MODE_PRIVATE)

    @After
    fun stop() = server.stop()

    private fun open(base: String): SearchProvidersActivity {
        prefs.edit().putString("baseUrl", base).commit()
        val activity = Robolectric.buildActivity(SearchProvidersActivity::class.java).setup().get()
        // Either flag ends the wait, so later assertions see a fully loaded list or a settled
        // error.
        waitFor { activity.hasProviders || activity.hasError }
        return activity
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Each pass runs 20 ms of main-looper time, then sleeps 10 ms of real time for network
            // threads. It fails after 10 real seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Reads the adapter's filtered list, not its full list. The !! fails if the adapter has been
     * detached.
     */
    private fun shown(a: SearchProvidersActivity) = a.providersAdapter!!.filtered.map { it.name }

    private fun more(a: SearchProvidersActivity) = a.binding.moreResults.visibility == View.VISIBLE

    private fun showsText(a: SearchProvidersActivity, text: String): Boolean {
        val found = ArrayList<View>()
        // The search covers the whole decor view, so it finds text in a snackbar as well as in the
        // activity's own layout.
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.isNotEmpty()
    }

    @Test
    fun typingFiltersToFiveAndSaysWhetherMoreMatched() {
        val a = open(server.baseUrl())
        // The list is attached to this same adapter instance.
        assertEquals(a.providersAdapter, a.binding.providersList.adapter)
        a.binding.searchInput.setText("tv")
        // At most five matches are shown, and moreResults becomes visible when further providers
        // also match. Matching ignores case, so "Beta Tv" matches "tv".
        waitFor { more(a) }
        assertEquals(listOf("Alpha TV", "Beta Tv", "Gamma", "Delta TV", "Epsilon"), shown(a))
        a.binding.searchInput.setText("OMEGA")
        // "OMEGA" matches "Omega Net" despite the different case. With a single match, moreResults
        // is hidden.
        waitFor { !more(a) }
        assertEquals(listOf("Omega Net"), shown(a))
        a.binding.searchInput.setText("")
        waitFor { more(a) }
        // An empty query matches every provider, so the five-row cap and moreResults apply here as
        // well.
        assertEquals(5, shown(a).size)
    }

    @Test
    fun loadErrorShowsSnackbarAndDetachesList() {
        val a = open(server.baseUrl() + "fail/")
        waitFor { showsText(a, a.getString(R.string.provider_search_return_error)) }
        // After a failed load, both the list's adapter and the activity's adapter reference are
        // null.
        assertNull(a.binding.providersList.adapter)
        assertNull(a.providersAdapter)
    }

    @Test
    fun choosingProviderSavesValidEdgeOnly() {
        val a = open(server.baseUrl())
        a.binding.searchInput.setText("broken")
        // Rows read "name - domain". This provider's domain is not a valid domain.
        waitFor { (a.binding.providersList.findViewHolderForAdapterPosition(0)?.itemView as TextView?)?.text == "Broken TV - not a domain!" }
        a.binding.providersList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { showsText(a, a.getString(R.string.error_invalid_domain_prompt, "not a domain!")) }
        // The invalid choice only shows the prompt. The stored base URL keeps the server's
        // address, and the activity stays open.
        assertEquals(server.baseUrl(), prefs.getString("baseUrl", null))
        assertFalse(a.isFinishing)

        a.binding.searchInput.setText(" HTTPS://Alpha.TV.example/ ")
        a.binding.searchButton.performClick()
        assertEquals("https://alpha.tv.example", prefs.getString("baseUrl", null))
        assertEquals(607, shadowOf(a).resultCode)
        // The result carries code 607 and the matching provider in "name - domain" form.
        assertEquals("Alpha TV - alpha.tv.example", shadowOf(a).resultIntent.getStringExtra("provider"))
        assertTrue(a.isFinishing)
    }
}
