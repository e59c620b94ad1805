package schedule

/**
 * The channel a program guide is for: its guide id and its name.
 */
data class GuideEntry(val guideId: String, val channelName: String)
