/*
 * Shows the host's loading layout and fills its title and subtitle views with the given strings.
 */
package ui

import android.view.View

class BindingUpdater(
  val host: SearchHost,
  val title: String,
  val subtitle: String,
) {
  fun update() {
    val binding = host.binding
    binding.loadingLayout.visibility = View.VISIBLE
    binding.titleView.text = title
    binding.subtitleView.text = subtitle
  }
}
