/*
 * A category from the server's list, together with its channels.
 */
package br.cdn.tv.br.stbnative.data.model

data class CategoriesResponse(
    val id: Int,
    val name: String,
    val rating: Long,
    val favicon: String,
    val channels: List<ChannelResponse>
)
