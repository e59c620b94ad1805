/*
 * Shows a list of categories as rows, each with the category name and a logo that Coil loads in
 * the background, plus focus and click listeners. onCreateViewHolder inflates a ListItemBinding
 * into a ChannelViewHolder with no focus callback, and onBindViewHolder fills that holder for one
 * position. The logo URL joins imageBaseUrl, the category favicon, a fixed size suffix and an
 * apptype query taken from the stored IS_PREMIUM setting. The host fragment is assigned from
 * outside and is read by CategoryClickListener, so clicks do nothing until it is set.
 */
package app.channel.list

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.profile.restrictAccess.FocusListener
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import coil.Coil
import coil.request.ImageRequest
import coil.target.ImageViewTarget
import coil.transform.RoundedCornersTransformation
import coil.transition.CrossfadeTransition
import databinding.ListItemBinding
import imagecallback.LogoLoadListener
import player.PlayerFragment

class CategoryAdapter(
    val categories: List<Categories>, val imageBaseUrl: String,
    val listener: MainActivity
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var host: PlayerFragment? = null
    val handler = Handler(Looper.getMainLooper())
    val reloadAction = RedrawAction(this, 22)
    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        i: Int
    ) {
        val menuItem: Categories
        (holder as ChannelViewHolder).let {
            menuItem = categories[i]
            it.title.setText(menuItem.name)

            val context = it.logo.getContext()
            // The premium flag is read again on every bind. parseBoolean gives false for a null
            // value or any text other than "true" in any letter case, so apptype falls back to
            // "app".
            val sharedPreferences = context.getSharedPreferences("Storage", Context.MODE_PRIVATE)
            val isPremium =
                java.lang.Boolean.parseBoolean(Config(context, sharedPreferences).get(PropertiesEnum.IS_PREMIUM))
            val appType = if (isPremium) "premium" else "app"

            val logo = menuItem.favicon
            // For example, base "B" with favicon "f" on a premium setup gives
            // "Bf_50_50?apptype=premium". A null favicon becomes the text "null" inside the URL.
            val imageUrl = "$imageBaseUrl$logo" + "_50_50?apptype=" + appType

            // A new request is queued on every bind. The placeholder and error images are the same
            // gray drawable, so a failed load looks the same as one that is still pending.
            Coil.imageLoader(it.logo.getContext())
                .enqueue(
                    ImageRequest.Builder(it.logo.getContext())
                        .data(imageUrl)
                        .target(ImageViewTarget(it.logo))
                        .transitionFactory(CrossfadeTransition.Factory(100))
                        .transformations(RoundedCornersTransformation())
                        .placeholder(R.drawable.ic_channel_placeholder_gray)
                        .error(R.drawable.ic_channel_placeholder_gray)
                        .listener(LogoLoadListener(it, 4))
                        .build()
                )

            // Both listeners are replaced on every bind, so a recycled row always carries the
            // position and category it now shows.
            it.itemView.setOnFocusChangeListener(FocusListener(2, this, it))

            it.itemView.setOnClickListener(CategoryClickListener(this, i, menuItem))

        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        i: Int
    ): RecyclerView.ViewHolder {
        val binding: ListItemBinding = ListItemBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup)
        return ChannelViewHolder(binding, null)
    }
}
