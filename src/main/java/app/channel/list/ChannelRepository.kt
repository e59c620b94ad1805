package app.channel.list

/**
 * The screen that owns the category list (MainActivity).
 */
interface ChannelRepository
