package app.channel.list

/**
 * The screen that owns the channel list.
 */
typealias ChannelOwner = br.cdn.tv.br.stbnative.presentation.MainActivity
