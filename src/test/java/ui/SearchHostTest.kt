package ui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import auth.TokenRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import repository.ChannelRepository
import schedule.OriginalTimes
import schedule.ProgramGuideSchedule
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SearchHostTest {
    @Test
    fun guideRowsSelectShowAndUpLeaves() {
        val server = StubServer.start(0)
        try {
            val app = RuntimeEnvironment.getApplication()
            val prefs = app.getSharedPreferences("Storage", Context.MODE_PRIVATE)
            prefs.edit().putString("baseUrl", server.baseUrl()).putString("rtoken", StubServer.REFRESH_TOKEN).commit()
            runBlocking { TokenRequest(app, prefs).execute(StubServer.REFRESH_TOKEN) }
            val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
            SearchHost.start(caller, "10", "News One")
            val intent = shadowOf(caller).nextStartedActivity
            val host = Robolectric.buildActivity(SearchHost::class.java, intent).setup().get()
            val rows = host.binding.guideList
            val deadline = System.currentTimeMillis() + 10_000
            while (rows.childCount < 2 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertTrue(server.requests().any { it.startsWith("GET /channels/10/guide?t=at-") })
            assertEquals(View.GONE, host.binding.loadingLayout.visibility)

            rows.getChildAt(1).performClick()
            val slot = host.schedules[0]
            assertEquals(slot, ChannelRepository.selectedSchedule)
            assertEquals(View.VISIBLE, host.binding.loadingLayout.visibility)
            assertEquals(slot.displayTitle, host.binding.titleView.text.toString())
            assertTrue(host.binding.subtitleView.text.matches(Regex("\\d\\d:\\d\\d - \\d\\d:\\d\\d")))

            rows.getChildAt(0).performClick()
            assertEquals("News One", host.binding.titleView.text.toString())
            val onAir = host.schedules.first { it.isOnAir }.displayTitle
            assertEquals("Now: $onAir", host.binding.subtitleView.text.toString())

            val toolbar = host.binding.toolbar
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
            assertTrue(host.isFinishing)
        } finally {
            server.stop()
        }
    }

    private fun slot(start: Long, end: Long, title: String = "x") =
        ProgramGuideSchedule(1, start, end, OriginalTimes(start, end), true, title, null)

    @Test
    fun isOnAirIncludesBothEndsAndEqualSpansHashEqually() {
        var now: Long
        var onAir: List<Boolean>
        // Repeated until the clock stays on one millisecond, so isOnAir read that same `now`.
        do {
            now = System.currentTimeMillis()
            onAir = listOf(slot(now, now + 9), slot(now - 9, now), slot(now + 1, now + 9), slot(now - 9, now - 1))
                .map { it.isOnAir }
        } while (System.currentTimeMillis() != now)
        assertEquals(listOf(true, true, false, false), onAir)

        assertEquals(slot(5, 9).timeSpanHash, slot(5, 9, "y").copy(id = 2).timeSpanHash)
        assertNotEquals(slot(5, 9).timeSpanHash, slot(5, 10).timeSpanHash)
    }
}
