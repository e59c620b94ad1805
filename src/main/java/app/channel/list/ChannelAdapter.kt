/*
 * Shows ChannelData rows in a RecyclerView, where each row has a spinner, a "number - name" title
 * and a logo loaded by Coil. The channels list is a var, so it can be replaced after the adapter
 * is built, and ChannelDiffCallback reads it as the old list. Each holder gets the optional
 * onItemFocused callback when it is created. On every bind, the row gets a ClickHandler and a
 * FocusListener that reference both the holder and this adapter.
 */
package app.channel.list

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.presentation.profile.restrictAccess.FocusListener
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import coil.Coil
import coil.request.ImageRequest
import coil.target.ImageViewTarget
import coil.transform.RoundedCornersTransformation
import coil.transition.CrossfadeTransition
import databinding.ListItemBinding
import focus.ItemFocusListener
import imagecallback.LogoLoadListener
import player.PlayerFragment
import ui.ClickHandler

class ChannelAdapter(
        menuItems: List<ChannelData>,
        val owner: ChannelOwner,
        val imageBaseUrl: String,
        val onItemFocused: ItemFocusListener?
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val handler = Handler(Looper.getMainLooper())
    val reloadAction = RedrawAction(this, 23)
    var host: PlayerFragment? = null
    /**
     * ChannelDiffCallback reads this field lazily as the old list. The diff must therefore be
     * calculated before a new list is assigned here, or the old and new lists would be the same.
     */
    var channels: List<ChannelData> = menuItems

    override fun getItemCount(): Int {
        return channels.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val menuItem: ChannelData
        with(holder as ChannelViewHolder) {
            menuItem = channels[i]

            CircularProgressDrawable(logo.context).apply {
                // Both values are in pixels. A new drawable is created and started on every bind.
                strokeWidth = 5f
                centerRadius = 30f
                start()
                // Shown until the logo request starts; coil stops it when it replaces it.
                logo.setImageDrawable(this)
            }

            // For example, number 12 and name "News" give "12 - News " with a trailing space.
            title.text = "${menuItem.number} - ${menuItem.name} "

            val context = logo.context
            val sharedPreferences = context.getSharedPreferences("Storage", Context.MODE_PRIVATE)
            // Any stored value other than "true", in any letter case, including a missing value,
            // selects apptype "app".
            val isPremium =
                    java.lang.Boolean.parseBoolean(
                            Config(context, sharedPreferences).get(PropertiesEnum.IS_PREMIUM)
                    )
            val appType = if (isPremium) "premium" else "app"

            val logoPath = menuItem.logo
            // The URL is built as base, then logo path, then "_50_50?apptype=" and the app type,
            // with nothing between the base and the path.
            val imageUrl = "$imageBaseUrl$logoPath" + "_50_50?apptype=" + appType

            Coil.imageLoader(logo.getContext())
                    .enqueue(
                            ImageRequest.Builder(logo.getContext())
                                    .data(imageUrl)
                                    .target(ImageViewTarget(logo))
                                    .transitionFactory(CrossfadeTransition.Factory(100))
                                    .transformations(RoundedCornersTransformation())
                                    .placeholder(R.drawable.ic_channel_placeholder_gray)
                                    .error(R.drawable.ic_channel_placeholder_gray)
                                    .listener(LogoLoadListener(this, 5))
                                    .build()
                    )

            // The handler is rebuilt on every bind, so a recycled row refers to its current
            // holder.
            itemView.setOnClickListener(ClickHandler(5, this, this@ChannelAdapter))

            itemView.setOnFocusChangeListener(FocusListener(3, this@ChannelAdapter, this))
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // onItemFocused may be null; it is passed on to the holder unchanged.
        val binding = ListItemBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup)
        return ChannelViewHolder(
                binding,
                onItemFocused
        )
    }
}
