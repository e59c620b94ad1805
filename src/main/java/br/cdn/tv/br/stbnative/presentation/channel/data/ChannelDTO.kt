package br.cdn.tv.br.stbnative.presentation.channel.data

/**
 * The channel being played or shown on the overlay, with its guide once loaded.
 */
data class ChannelDTO(
    val id: Int,
    val name: String,
    val number: Int,
    val logo: String,
    val poster: String?,
    val guide: String,
    val dash: String?,
    val hls: String?,
    val aonly: Boolean,
    val rating: Int?,
    val categories: List<Long>,
    var epg: Epg? = null
) {
    fun addEpg(epg: Epg) {
        this.epg = epg
    }
}
