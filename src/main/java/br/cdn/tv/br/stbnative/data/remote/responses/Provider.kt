/*
 * A listed provider: a display name, and the edge that typed input is matched against.
 */
package br.cdn.tv.br.stbnative.data.remote.responses

data class Provider(val name: String, val edge: String)
