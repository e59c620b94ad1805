package app.channel.list

/**
 * The screen that owns the category list.
 */
typealias ChannelRepository = br.cdn.tv.br.stbnative.presentation.MainActivity
