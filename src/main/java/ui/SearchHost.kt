/*
 * Shows one channel's program guide, opened through the companion's start with the guide id and
 * channel name as extras. onCreate adds the channel's entry row, sets up a one-destination
 * navigation graph so the toolbar's up arrow can end the activity, then collects the repository's
 * guide for a window of HOURS hours from now. Each program that arrives is clipped to that window,
 * appended to schedules and given a clickable row, so schedules and the rows stay in the same
 * order. Clicks on the entry row or a program row go to onEntryClick or onScheduleClick, which
 * fill the panel above the list.
 */
package ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavDestination
import androidx.navigation.NavDestinationBuilder
import androidx.navigation.NavHostController
import androidx.navigation.Navigator
import androidx.navigation.createGraph
import androidx.navigation.ui.AppBarConfiguration
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.model.EpgResponse
import br.cdn.tv.br.stbnative.data.repository.ChannelsRepository
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Common
import br.cdn.tv.br.stbnative.utils.PrefUtil
import java.util.Date
import kotlinx.coroutines.launch
import player.PlayerFragment
import schedule.GuideEntry
import schedule.OriginalTimes
import schedule.ProgramGuideSchedule

/**
 * The program guide of one channel: its entry row, then its programs for the next [HOURS] hours.
 * A clicked row is shown in the panel above the list; up leaves the guide.
 */
class SearchHost : AppCompatActivity() {
    lateinit var binding: GuideBinding
    lateinit var navController: NavHostController

    /** The slots shown, in guide order. */
    val schedules = mutableListOf<ProgramGuideSchedule>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        binding = GuideBinding(layoutInflater.inflate(R.layout.activity_guide, null))
        setContentView(binding.root)
        // A missing extra becomes "", and that empty id is still sent to the guide request.
        val guideId = intent.getStringExtra("guideId").orEmpty()
        val entry = GuideEntry(guideId, intent.getStringExtra("channelName").orEmpty())
        // The entry row is added before the loading starts, so it is always the first row and
        // every program row comes after it.
        addRow(entry.channelName, ClickHandler(1, this, entry))

        val navigator = GuideNavigator()
        navController = NavHostController(this)
        navController.navigatorProvider.addNavigator(navigator)
        // The graph holds only the "guide" destination. There is nothing to navigate up to inside
        // it, so up falls through to the fallback listener below.
        navController.graph = navController.createGraph("guide") { destination(NavDestinationBuilder(navigator, "guide")) }
        // The fallback finishes the activity and returns true to mark the up action as handled.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setFallbackOnNavigateUpListener { finish(); true }
            .build()
        binding.toolbar.setNavigationOnClickListener(ClickHandler(2, navController, appBarConfiguration))

        val prefs = getSharedPreferences("Storage", MODE_PRIVATE)
        // The token comes from the stored "userData" sign-in. If nothing is stored, the token is
        // "".
        val token = PrefUtil.getObjectFromSharedPreferences(prefs, "userData", AuthRenewResponseDTO::class.java)?.token.orEmpty()
        val from = System.currentTimeMillis()
        // The window is HOURS hours of milliseconds. With HOURS = 6 it is from + 21,600,000.
        val to = from + HOURS * 3_600_000L
        // lifecycleScope cancels the collection when the activity is destroyed. Every list the
        // flow emits is appended, and slots already added stay in place. A null list adds nothing.
        lifecycleScope.launch {
            // The server takes epoch seconds. For example, from = 1,700,000,000,123 ms is sent as
            // "1700000000".
            ChannelsRepository(this@SearchHost).getGuideChannel(guideId, token, "${from / 1000}", "${to / 1000}")
                .collect { programs -> programs.orEmpty().forEach { addSlot(it, from, to) } }
        }
    }

    fun onScheduleClick(schedule: ProgramGuideSchedule) {
        // The subtitle shows the program's own start and end, not the slot clipped to the window.
        // If displayTitle is null, the guide_no_program text is shown instead.
        BindingUpdater(this, schedule.displayTitle ?: getString(R.string.guide_no_program), span(schedule.originalTimes)).update()
    }

    /** Shows the channel's name and the program on air. */
    fun onEntryClick(entry: GuideEntry?) {
        // The program on air is the first slot in guide order whose isOnAir holds. If no slot
        // matches, or it has no title, guide_no_program is shown.
        val onAir = schedules.firstOrNull { it.isOnAir }?.displayTitle ?: getString(R.string.guide_no_program)
        BindingUpdater(this, entry?.channelName.orEmpty(), getString(R.string.guide_now, onAir)).update()
    }

    /**
     * Adds the program as a slot cut to from..to; one that has ended, or whose dates can't be read,
     * is left out.
     */
    private fun addSlot(program: EpgResponse, from: Long, to: Long) {
        // If either date fails to parse, the program is skipped without a row.
        val start = Common.getDateFromString(program.start)?.time ?: return
        val end = Common.getDateFromString(program.stop)?.time ?: return
        // A program that ended at or before the window's start is dropped. For a window starting
        // at 10:00, a 9:00–10:00 program is dropped and a 9:30–10:30 one is kept.
        if (end <= from) return
        val times = OriginalTimes(start, end)
        // The id is the slot's index in schedules, so ids run 0, 1, 2 in arrival order. Start and
        // end are clipped to from..to, so the 9:30–10:30 program gets a 10:00–10:30 slot while its
        // OriginalTimes keeps 9:30–10:30.
        val schedule = ProgramGuideSchedule(
            schedules.size.toLong(), maxOf(start, from), minOf(end, to), times, true, program.title, program
        )
        schedules += schedule
        // The row label uses the unclipped times, the same span shown when the row is clicked.
        addRow("${span(times)}  ${program.title.orEmpty()}", ClickHandler(0, this, schedule))
    }

    private fun addRow(text: String, listener: View.OnClickListener) {
        binding.guideList.addView(TextView(this).apply {
            this.text = text
            setPadding(32, 16, 32, 16)
            // Rows are made focusable so they can be reached and clicked without touch.
            isFocusable = true
            setOnClickListener(listener)
        })
    }

    private fun span(times: OriginalTimes) =
        "${PlayerFragment.formatTime(Date(times.startsAtMillis))} - ${PlayerFragment.formatTime(Date(times.endsAtMillis))}"

    companion object {
        /**
         * This sets both the length of the guide window and the span of the request's end time.
         */
        const val HOURS = 6

        /** Opens the guide of a channel; guideId as PlayerFragment.getGuideId gives it. */
        fun start(context: Context, guideId: String, channelName: String) {
            val intent = Intent(context, SearchHost::class.java)
            // The extra keys here must match the ones onCreate reads.
            context.startActivity(intent.putExtra("guideId", guideId).putExtra("channelName", channelName))
        }
    }
}

/** The guide's views in activity_guide. */
class GuideBinding(val root: View) {
    /**
     * All views are looked up once, when the binding is built from the inflated root.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val loadingLayout: View = root.findViewById(R.id.loadingLayout)
    val titleView: TextView = root.findViewById(R.id.titleView)
    val subtitleView: TextView = root.findViewById(R.id.subtitleView)
    val guideList: LinearLayout = root.findViewById(R.id.guideList)
}

/** Keeps the guide as its graph's only destination, so up from it leaves the graph. */
@Navigator.Name("guide")
class GuideNavigator : Navigator<NavDestination>() {
    /**
     * Destinations are plain NavDestinations with no arguments or actions, which is enough for a
     * graph with a single start destination.
     */
    override fun createDestination() = NavDestination(this)
}
