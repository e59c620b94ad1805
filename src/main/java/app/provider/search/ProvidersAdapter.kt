package app.provider.search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.responses.Provider
import br.cdn.tv.br.stbnative.presentation.auth.searchProviders.SearchProvidersActivity
import ui.ClickHandler

/**
 * Rows of "name - edge". filtered holds the shown rows, at first the first five providers; a click
 * chooses the row's provider.
 */
class ProvidersAdapter(val providers: ArrayList<Provider>) :
    RecyclerView.Adapter<ProvidersAdapter.ViewHolder>(), Filterable {
    val filtered = ArrayList(providers.take(5))
    var activity: SearchProvidersActivity? = null
    var listener: Listener? = null

    // One filter for all queries, so a later query's results are published after earlier ones.
    private val providerFilter = ProviderFilter(this)

    override fun getFilter(): Filter = providerFilter

    override fun getItemCount(): Int = filtered.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_provider, parent, false)
        return ViewHolder(view as TextView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val provider = filtered[position]
        holder.text.text = "${provider.name} - ${provider.edge}"
        holder.text.setOnClickListener(ClickHandler(this, 0, provider))
    }

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Told after each filtering whether more providers matched than are shown.
     */
    interface Listener {
        fun updateResults(moreResults: Boolean)
    }
}
