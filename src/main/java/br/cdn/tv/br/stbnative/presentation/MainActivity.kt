/*
 * Runs the main screen: PlayerFragment sits in fragmentContainer, and a start-side drawer holds
 * the category grid and the channel list. A lazily built ActivityComponent supplies
 * ChannelsViewModel. Callers fill the drawer through openMenu, showCategory and updateChannelList,
 * which push channels into ChannelAdapter and its optional flow and record the category. A channel
 * click only records its position. Choosing a provider shows a toast and recreates the activity,
 * so its Config is built again from prefs.
 */
package br.cdn.tv.br.stbnative.presentation

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.channel.list.CategoryAdapter
import app.channel.list.ChannelAdapter
import app.channels.ChannelsViewModel
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.auth.searchProviders.SearchProvidersActivity
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.Event
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import dagger.hilt.internal.GeneratedComponentManager
import di.ActivityComponent
import di.ChannelsComponentImpl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import main.ChannelListViewModel
import org.greenrobot.eventbus.EventBus
import player.DrawerCloseCoroutine
import player.PlayerFragment
import ui.SearchHost

/**
 * The launcher's screen: the player, with a side drawer holding the category and channel lists and
 * the entries to VOD, the guide and the provider search. Each released key goes to the player as
 * an Event on EventBus.
 */
class MainActivity : AppCompatActivity(), GeneratedComponentManager<Any> {
    lateinit var binding: MainBinding
    /**
     * Lazy, so the component is built on first use, once the activity exists.
     */
    private val component by lazy { ActivityComponent(this) }
    val mainViewModel: ChannelsViewModel by lazy { ChannelsComponentImpl.provideViewModel(component.impl) }
    /**
     * Survives configuration changes; openMenu signals through its channelEvent.
     */
    private val channelListViewModel: ChannelListViewModel by viewModels()
    /**
     * Lazy because getSharedPreferences needs the context, which is not attached while fields are
     * initialised.
     */
    val prefs: SharedPreferences by lazy { getSharedPreferences("Storage", MODE_PRIVATE) }
    /**
     * Set in onCreate; onCreate and fetchChannels read it with !!, which throws if it is still
     * null.
     */
    var config: Config? = null
    lateinit var categoryAdapter: CategoryAdapter
    lateinit var channelAdapter: ChannelAdapter
    /**
     * While null, updateChannelList skips the flow and updates only the adapter.
     */
    var channelsFlow: MutableStateFlow<List<ChannelData>>? = null
    var channelDigits = 0
    var channelSelected = false
    var hasFoco = false
    var isChannelListVisible = false
    /**
     * onKeyUp forwards keys only while this is true; it starts false.
     */
    var isPlayerActive = false
    var selectedCategory: String? = null
    /**
     * The last position reported by a ChannelAdapter click.
     */
    var selectedPosition = 0

    /**
     * Looked up on each read, so it follows fragment replacement and restoration; it is null while
     * the container holds no PlayerFragment.
     */
    private val playerFragment get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PlayerFragment

    /**
     * Registered as a field because the Activity Result API needs registration before the activity
     * is started.
     */
    private val providerSearch = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A chosen provider changes the server, so the screen starts again against it.
        if (it.resultCode == 607) {
            // The toast shows the "provider" extra, or an empty text when the extra is missing.
            handleMessage(it.data?.getStringExtra("provider").orEmpty())
            // recreate runs onCreate again with a saved state, so the existing PlayerFragment is
            // restored rather than replaced.
            recreate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come after setContentView, because MainBinding looks its views up at once.
        binding = MainBinding(this)
        config = Config(this, prefs)
        binding.channelList.layoutManager = LinearLayoutManager(this)
        // The lambda passes the clicked position to onChannelSelected.
        channelAdapter = ChannelAdapter(emptyList(), this, config!![PropertiesEnum.BASE_URL]) { onChannelSelected(it) }
        binding.channelList.adapter = channelAdapter
        binding.vodButton.setOnClickListener { startActivity(Intent(this, VodActivity::class.java)) }
        binding.guideButton.setOnClickListener {
            // Without a current channel, the click does nothing.
            val channel = playerFragment?.currentChannel ?: return@setOnClickListener
            // A channel with no guide id opens nothing.
            PlayerFragment.getGuideId(channel)?.let { SearchHost.start(this, it, channel.name) }
        }
        binding.providerButton.setOnClickListener {
            providerSearch.launch(Intent(this, SearchProvidersActivity::class.java))
        }
        // "vodVisibility" defaults to false, so the VOD button stays hidden until it is stored as
        // true.
        applyVodVisibility()
        if (savedInstanceState == null) {
            // Only on first creation; after recreate the fragment manager restores the old
            // PlayerFragment, and replacing it here would make a second one.
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, PlayerFragment()).commit()
        }
    }

    override fun generatedComponent(): Any = component

    /**
     * Back closes an open drawer; any other released key, and Back after the activity's own
     * handling, goes to the player.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val player = playerFragment
        // Back with the drawer open is consumed here, so neither super nor the player sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK && isMenuOpen() && player != null) {
            lifecycleScope.launch { DrawerCloseCoroutine(player).close() }
            return true
        }
        val handled = super.onKeyUp(keyCode, event)
        // Posted whether or not super handled the key; the return value is still super's.
        if (isPlayerActive) EventBus.getDefault().post(Event(keyCode))
        return handled
    }

    /**
     * Loads the channel list with token; the new channels when they changed, else null.
     */
    suspend fun fetchChannels(token: String): List<ChannelData>? {
        // BASE_URL must end in "/": a base ending "tv/" with token "abc" gives
        // "tv/categories?t=abc".
        val url = config!![PropertiesEnum.BASE_URL] + "categories?t=" + token
        // channels.value is read after refreshChannels returns, so the list reflects this refresh.
        return if (mainViewModel.refreshChannels(url)) mainViewModel.channels.value else null
    }

    fun openDrawer() {
        // false opens without animation, so isMenuOpen is true right away.
        binding.drawerLayout.openDrawer(GravityCompat.START, false)
    }

    fun closeDrawer() {
        binding.drawerLayout.closeDrawer(GravityCompat.START, false)
    }

    fun isMenuOpen(): Boolean = binding.drawerLayout.isDrawerOpen(GravityCompat.START)

    /**
     * Opens the drawer on the category list; showChannels also asks the player for its channels.
     */
    fun openMenu(showChannels: Boolean) {
        openDrawer()
        // Focus goes to the category grid so D-pad navigation starts there.
        binding.categoryList.requestFocus()
        if (showChannels) channelListViewModel.channelEvent.value = Unit
    }

    fun showSidePanel() {
        // Only makes the container visible; it does not open the drawer.
        binding.menuContainer.visibility = View.VISIBLE
    }

    fun selectCategory(position: Int) {
        // Sets the grid's selection without moving focus.
        binding.categoryList.selectedPosition = position
    }

    fun focusCategory(position: Int) {
        selectCategory(position)
        // The selection is set first, so focus lands on that row.
        binding.categoryList.requestFocus()
    }

    /**
     * Shows a category's channels, with fragment as the host that plays a chosen one.
     */
    fun showCategory(category: Categories, position: Int, channels: List<ChannelData>, fragment: PlayerFragment) {
        selectedCategory = category.name
        fragment.viewModel.selectedCategory = position
        // Set before updateChannelList rebinds the rows, so every row binds with the new host.
        channelAdapter.host = fragment
        updateChannelList(category.name, channels)
    }

    fun updateChannelList(title: String, channels: List<ChannelData>) {
        setChannelListTitle(title)
        // The adapter's list is replaced whole, and notifyDataSetChanged rebinds every row.
        channelsFlow?.value = channels
        channelAdapter.channels = channels
        channelAdapter.notifyDataSetChanged()
        // Set even when channels is empty.
        isChannelListVisible = true
    }

    fun setChannelListTitle(title: String) {
        binding.channelListTitle.text = title
    }

    fun setChannelName(name: String) {
        binding.channelName.text = name
    }

    fun onChannelSelected(position: Int) {
        selectedPosition = position
    }

    fun handleMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun applyVodVisibility() {
        binding.vodButton.visibility = if (prefs.getBoolean("vodVisibility", false)) View.VISIBLE else View.GONE
    }

    /**
     * The views of activity_main.
     */
    class MainBinding(activity: Activity) {
        val drawerLayout: DrawerLayout = activity.findViewById(R.id.drawer_layout)
        val menuContainer: View = activity.findViewById(R.id.menu_container)
        val categoryList: VerticalGridView = activity.findViewById(R.id.category_list)
        /**
         * onCreate gives it a LinearLayoutManager before the adapter; without a layout manager, a
         * RecyclerView shows no rows.
         */
        val channelList: RecyclerView = activity.findViewById(R.id.channel_list)
        val channelListTitle: TextView = activity.findViewById(R.id.channel_list_title)
        val channelName: TextView = activity.findViewById(R.id.channel_name)
        val vodButton: Button = activity.findViewById(R.id.vod_button)
        val guideButton: Button = activity.findViewById(R.id.guide_button)
        val providerButton: Button = activity.findViewById(R.id.provider_button)
    }
}
