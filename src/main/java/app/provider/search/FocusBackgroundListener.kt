/*
 * Restyles one of two search controls on the activity when focus changes, chosen by the element
 * type given at construction. For the search input it swaps between focused and unfocused
 * background drawables. For the search button it switches the text between white and gray.
 */
package app.provider.search

import android.graphics.Color
import android.view.View
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.auth.searchProviders.SearchProvidersActivity

class FocusBackgroundListener(
    private val activity: SearchProvidersActivity,
    private val elementType: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Any type other than ELEMENT_EDIT_TEXT, not only ELEMENT_BTN, takes the button branch,
        // and the view argument is never read.
        when (elementType) {
            ELEMENT_EDIT_TEXT -> {
                when {
                    hasFocus -> activity.binding.searchInput.setBackgroundDrawable(activity.getDrawable(R.drawable.bg_scan_subtitle_input_smll_focus))

                    else -> activity.binding.searchInput.setBackgroundDrawable(activity.getDrawable(R.drawable.bg_scan_subtitle_input_small_unfocus))
                }
            }

            else -> {
                when {
                    hasFocus -> activity.binding.searchButton.setTextColor(Color.WHITE)
                    else -> activity.binding.searchButton.setTextColor(Color.GRAY)
                }
            }
        }
    }

    companion object {
        const val ELEMENT_EDIT_TEXT = 0
        const val ELEMENT_BTN = 1
    }
}
