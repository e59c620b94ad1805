/*
 * Filters the adapter's full provider list against a typed query, then publishes at most five
 * matches into the adapter's visible list. A provider matches when its lowercased name or edge
 * contains the trimmed, lowercased query, and a null or empty query keeps every provider. The
 * adapter's listener is told whether more than five providers matched.
 */
package app.provider.search

import android.widget.Filter
import br.cdn.tv.br.stbnative.data.remote.responses.Provider

class ProviderFilter(private val adapter: ProvidersAdapter) : Filter() {
    override fun performFiltering(charSequence: CharSequence?): FilterResults {
        val filterArray = ArrayList<Provider>()

        when {
            charSequence.isNullOrEmpty() -> {
                filterArray.addAll(adapter.providers)
            }

            else -> {
                // A query of only spaces trims to empty, and every provider then matches because
                // any string contains the empty string.
                val query = charSequence.toString().trim().lowercase()

                for (provider in adapter.providers) {
                    if (provider.name.lowercase().contains(query, false) ||
                        provider.edge.lowercase().contains(query, false)
                    ) {
                        filterArray.add(provider)
                    }
                }
            }
        }

        return FilterResults().also {
            it.values = filterArray
        }
    }

    // runs on the main thread
    override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
        var results = filterResults?.values
        // Results that are not an ArrayList leave the visible list and listener untouched.
        if (results is ArrayList<*>) {
            adapter.filtered.clear()
            @Suppress("UNCHECKED_CAST")
            results = results as ArrayList<Provider>

            when {
                // For example, eight matches report true and show the first five, while exactly
                // five matches report false and show all five.
                results.size > 5 -> {
                    adapter.listener?.updateResults(true)
                }

                else -> {
                    adapter.listener?.updateResults(false)
                }
            }

            adapter.filtered.addAll(results.take(5))
            adapter.notifyDataSetChanged()
        }
    }

}
