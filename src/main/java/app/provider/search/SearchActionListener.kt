/*
 * Handles the keyboard's done action on the search input by hiding the soft keyboard and reporting
 * the action as consumed. Every other action returns false, so the view's default handling still
 * runs.
 */
package app.provider.search

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import br.cdn.tv.br.stbnative.presentation.auth.searchProviders.SearchProvidersActivity

class SearchActionListener(private val activity: SearchProvidersActivity) :
    TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return when {
            actionId == EditorInfo.IME_ACTION_DONE -> {
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Uses the search input's window token whichever view raised the action.
                inputMethodManager.hideSoftInputFromWindow(activity.binding.searchInput.windowToken, 0)

                true
            }

            else -> {
                false
            }
        }
    }
}
