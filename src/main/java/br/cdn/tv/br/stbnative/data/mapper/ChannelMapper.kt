/*
 * Converts a channel between its ChannelData and ChannelDTO forms, field by field.
 */
package br.cdn.tv.br.stbnative.data.mapper

import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData

fun ChannelData.toChannelDTO(): ChannelDTO =
    ChannelDTO(id, name, number, logo, poster, guide, dash, hls, aonly, rating, categories)

/**
 * A missing poster becomes "" and a missing rating becomes 0, so nulls do not survive a round
 * trip.
 */
fun ChannelDTO.toChannelData(): ChannelData =
    ChannelData(aonly, categories, guide, hls, dash, id, logo, name, number, poster ?: "", rating ?: 0)
