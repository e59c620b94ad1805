/*
 * A category of channels, with its name, rating and favicon.
 */
package br.cdn.tv.br.stbnative.presentation.channel.data

data class Categories(val id: Int, val name: String, val rating: Int, val favicon: String)
