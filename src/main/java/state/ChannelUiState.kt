package state

import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData

/**
 * A shown channel list: the category name it is shown under and its channels.
 */
typealias ChannelUiState = Pair<String, List<ChannelData>>

val ChannelUiState.categoryName: String get() = first

val ChannelUiState.channels: List<ChannelData> get() = second
