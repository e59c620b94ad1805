package br.cdn.tv.br.stbnative.presentation.auth.searchProviders

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat.requireViewById
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.provider.search.DefaultFactoryGetter
import app.provider.search.FocusBackgroundListener
import app.provider.search.ProviderValidator
import app.provider.search.ProvidersAdapter
import app.provider.search.ProvidersCollectJob
import app.provider.search.ProvidersViewModel
import app.provider.search.SearchActionListener
import app.provider.search.StoreOrExtrasGetter
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.responses.Provider
import br.cdn.tv.br.stbnative.data.repository.ProviderRepository
import br.cdn.tv.br.stbnative.utils.Config
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import ui.ClickHandler

/**
 * Views of activity_search_providers.
 */
class SearchProvidersBinding(activity: AppCompatActivity) {
    val container: View = requireViewById(activity, R.id.container)
    val searchInput: EditText = requireViewById(activity, R.id.search_input)
    val searchButton: Button = requireViewById(activity, R.id.search_button)
    val moreResults: TextView = requireViewById(activity, R.id.more_results)
    val snackbarAnchor: View = requireViewById(activity, R.id.snackbar_anchor)
    val providersList: RecyclerView = requireViewById(activity, R.id.providers_list)
    val loadingView: ProgressBar = requireViewById(activity, R.id.loading_view)
}

/**
 * Lists the providers from the server, filtered as the user types. The chosen one is saved as the
 * base URL and returned to the caller with result 607.
 */
class SearchProvidersActivity : AppCompatActivity(), ProvidersAdapter.Listener {
    lateinit var binding: SearchProvidersBinding
    val pref: SharedPreferences by lazy { getSharedPreferences("Storage", MODE_PRIVATE) }
    var hasProviders = false
    var hasError = false
    var providersAdapter: ProvidersAdapter? = null

    // Any element type other than ELEMENT_VIEW_MODEL_STORE_OWNER yields the creation extras.
    val viewModel: Lazy<ProvidersViewModel> = ViewModelLazy(
        ProvidersViewModel::class,
        { StoreOrExtrasGetter(this, StoreOrExtrasGetter.ELEMENT_VIEW_MODEL_STORE_OWNER)() as ViewModelStore },
        DefaultFactoryGetter(this),
        { StoreOrExtrasGetter(this, 1)() as CreationExtras },
    )

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = viewModelFactory {
            initializer { ProvidersViewModel(ProviderRepository(Config(this@SearchProvidersActivity, pref))) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_providers)
        binding = SearchProvidersBinding(this)
        binding.providersList.layoutManager = LinearLayoutManager(this)

        binding.searchInput.doAfterTextChanged { providersAdapter?.filter?.filter(it) }
        binding.searchInput.setOnEditorActionListener(SearchActionListener(this))
        binding.searchInput.onFocusChangeListener = FocusBackgroundListener(this, FocusBackgroundListener.ELEMENT_EDIT_TEXT)
        binding.searchButton.onFocusChangeListener = FocusBackgroundListener(this, FocusBackgroundListener.ELEMENT_BTN)
        binding.searchButton.setOnClickListener { chooseTyped() }

        lifecycleScope.launch { ProvidersCollectJob(this@SearchProvidersActivity).collect() }
    }

    /**
     * Chooses the typed edge as a row click would, named after the listed provider with that edge
     * (else the edge itself); input the view model refuses only shows the invalid-domain message.
     */
    private fun chooseTyped() {
        val typed = binding.searchInput.text.toString()
        val edge = ProviderValidator.normalize(typed)
        if (!viewModel.value.isProviderAllowed(typed)) {
            val msg = getString(R.string.error_invalid_domain_prompt, edge)
            Snackbar.make(binding.snackbarAnchor, msg, Snackbar.LENGTH_LONG).show()
            return
        }
        // After a load error no adapter is attached, so typed input goes through a row-less one.
        val adapter = providersAdapter ?: ProvidersAdapter(ArrayList()).also { it.activity = this }
        val name = adapter.providers.firstOrNull { ProviderValidator.normalize(it.edge) == edge }?.name ?: edge
        ClickHandler(adapter, 0, Provider(name, edge)).onClick(binding.searchButton)
    }

    /**
     * Shows the list once providers are loaded and hides it otherwise.
     */
    fun updateLoading(loaded: Boolean) {
        binding.providersList.visibility = if (loaded) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The last channel's id belongs to the previous server, so the next start plays the first
     * channel.
     */
    fun onBaseUrlChanged() {
        pref.edit().remove("idLastChannel").apply()
    }

    override fun updateResults(moreResults: Boolean) {
        binding.moreResults.visibility = if (moreResults) View.VISIBLE else View.GONE
    }
}
