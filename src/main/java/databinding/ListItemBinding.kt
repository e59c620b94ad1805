/*
 * Holds the row views of list_item, which are looked up once when the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import br.cdn.tv.br.stbnative.R
import com.google.android.material.imageview.ShapeableImageView

/**
 * One row of the side menu's category and channel lists.
 */
class ListItemBinding(val root: ConstraintLayout) {
    /**
     * Both lookups throw when the binding is built if the inflated layout lacks these ids.
     */
    val title: TextView = root.findViewById(R.id.title)
    val logo: ShapeableImageView = root.findViewById(R.id.logo)

    companion object {
        // Inflates with attachToRoot false, so parent only supplies layout params and the row is
        // not added to it here.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): ListItemBinding =
            ListItemBinding(inflater.inflate(R.layout.list_item, parent, false) as ConstraintLayout)
    }
}
