package br.cdn.tv.br.stbnative.presentation.channel.data

/**
 * One channel of the list, as stored and shown. dash and hls are stream paths under the base URL;
 * guide is the guide path ".../channels/<id>/guide".
 */
data class ChannelData(
    val aonly: Boolean,
    val categories: List<Long>,
    val guide: String,
    val hls: String?,
    val dash: String?,
    val id: Int,
    val logo: String,
    val name: String,
    val number: Int,
    val poster: String,
    val rating: Int
)
