/*
 * A channel as the server sends it; hls, dash, logo and poster may be absent.
 */
package br.cdn.tv.br.stbnative.data.model

data class ChannelResponse(
    val aonly: Boolean,
    val categories: List<Long>,
    val guide: String,
    val hls: String?,
    val dash: String?,
    val id: Long,
    val logo: String?,
    val name: String,
    val number: Int,
    val poster: String?,
    val rating: Long
)
