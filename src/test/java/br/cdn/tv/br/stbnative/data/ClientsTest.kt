/*
 * Calls the app's network clients directly against StubServer: token sign-in and renewal, the
 * channel and category refresh with its caching in preferences, single-channel lookup errors, and
 * the per-channel program guide. The @Before step stores the server's base URL and signs in with
 * the server's refresh token. The access token it gets back is what every later request sends. The
 * tests share that token and the "Storage" preferences, and each test's server is stopped
 * afterwards.
 */
package br.cdn.tv.br.stbnative.data

import android.content.Context
import app.channels.ChannelsViewModel
import auth.TokenRequest
import br.cdn.tv.br.stbnative.data.repository.CategoryRepository
import br.cdn.tv.br.stbnative.data.repository.ChannelsRepository
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.PrefUtil
import br.cdn.tv.br.stbnative.utils.ResourceProvider
import br.cdn.tv.br.stbnative.utils.Status
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import player.ChannelService
import player.ChannelViewModel
import stubs.StubServer

/**
 * The app's own clients against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    private val server = StubServer.start(0)
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("Storage", Context.MODE_PRIVATE)
    /**
     * Set once per test by signIn, before any test body runs.
     */
    private lateinit var token: String

    @Before
    fun signIn() {
        prefs.edit().putString("baseUrl", server.baseUrl()).commit()
        // execute both returns the new sign-in and stores it under "userData", which the first
        // test then checks.
        token = runBlocking { TokenRequest(context, prefs).execute(StubServer.REFRESH_TOKEN) }.data!!.token
    }

    @After
    fun stop() = server.stop()

    @Test
    fun signInIsStoredAndRenewalRefusesUnknownTokens() {
        val request = TokenRequest(context, prefs)
        assertEquals(token, PrefUtil.getObjectFromSharedPreferences(prefs, "userData", AuthRenewResponseDTO::class.java)!!.token)
        // An unknown refresh token gives ERROR instead of throwing.
        assertEquals(Status.ERROR, runBlocking { request.execute("rt-unknown") }.status)
        val renewed = runBlocking { request.renewToken(token) }
        assertEquals(Status.SUCCESS, renewed.status)
        // A successful renewal returns a token that differs from the one it renewed.
        assertNotEquals(token, renewed.data!!.token)
        assertEquals(Status.ERROR, runBlocking { request.renewToken("at-unknown") }.status)
    }

    @Test
    fun channelsAreStoredWhenTheyChangeAndKeptWhenTheServerFails() {
        val viewModel = ChannelsViewModel(ChannelsRepository(context), CategoryRepository(context), ResourceProvider(context))
        val url = server.baseUrl() + "categories?t=" + token
        assertTrue(runBlocking { viewModel.refreshChannels(url) })
        // Channels come grouped by category in the order News, Sports, Movies, so 16 comes between
        // 11 and 12.
        assertEquals(listOf(10, 11, 16, 12, 13, 14, 15), viewModel.channels.value.map { it.id })
        assertEquals(listOf("News", "Sports", "Movies"), viewModel.categories.value.map { it.name })
        assertTrue(prefs.getString("channels", "")!!.contains("Late Cinema"))
        assertTrue(prefs.getString("categories", "")!!.contains("Movies"))
        // The stored list is removed so the next call can show whether anything is written again.
        prefs.edit().remove("channels").commit()
        // The server's channels are the same as before, so refreshChannels returns false and
        // leaves "channels" unwritten.
        assertFalse(runBlocking { viewModel.refreshChannels(url) })
        assertNull(prefs.getString("channels", null))
        // A failing server also gives false, and the seven channels loaded earlier stay in the
        // view model.
        assertFalse(runBlocking { viewModel.refreshChannels(server.baseUrl() + "fail/categories?t=" + token) })
        assertEquals(7, viewModel.channels.value.size)
    }

    @Test
    fun findChannelMapsBadRequestsToTheirDetail() {
        val service = ChannelService(Config(context, prefs), prefs)
        val found = runBlocking { service.findChannel(token, 12) }
        assertEquals(Status.SUCCESS, found.status)
        assertEquals("Sport Live", found.data!!.name)
        // The server's reason for a bad request becomes the result's message: an empty token gives
        // "token missing" and channel 0 gives "invalid channel id".
        assertEquals("token missing", runBlocking { service.findChannel("", 12) }.message)
        assertEquals("invalid channel id", runBlocking { service.findChannel(token, 0) }.message)
        val missing = runBlocking { service.findChannel(token, 99) }
        assertEquals(Status.ERROR, missing.status)
        // An unknown channel gives the app's generic error message instead of a server reason.
        assertEquals("Ocorreu um erro inesperado!", missing.message)
    }

    @Test
    fun guideDropsEndedProgramsAndStaysWithItsChannel() {
        val viewModel = ChannelViewModel(context)
        val channels = ChannelsViewModel(ChannelsRepository(context), CategoryRepository(context), ResourceProvider(context))
        runBlocking { channels.refreshChannels(server.baseUrl() + "categories?t=" + token) }
        // The list is set under "News" so that currentIndex can point at a channel position.
        viewModel.setChannels("News", channels.channels.value)
        val start = (System.currentTimeMillis() / 1000).toString()
        val end = (System.currentTimeMillis() / 1000 + 7200).toString()
        // The raw list the server sends for this window, used to count how many programs the view
        // model drops.
        val sent = runBlocking { ChannelsRepository(context).getGuideChannel("10", token, start, end).first() }!!
        // The user has moved on to channel 11 while channel 10's guide loads.
        viewModel.currentIndex = 1
        // The guide is fetched for channel 10 after the selection has moved to index 1.
        runBlocking { viewModel.fetchPrograms(10, "10", token, start, end) }
        val programs = viewModel.epg.value.programsList
        // The guide still belongs to channel 10, the channel it was requested for.
        assertEquals(10, viewModel.epg.value.id)
        // The server's guide includes two programs that have already ended, and both are dropped,
        // so every program kept ends after now.
        assertEquals(sent.size - 2, programs.size)
        assertTrue(programs.all { it.stop.after(Date()) })
    }
}
