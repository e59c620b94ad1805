package app.channel.list

/**
 * The screen that owns the channel list (MainActivity).
 */
interface ChannelOwner
