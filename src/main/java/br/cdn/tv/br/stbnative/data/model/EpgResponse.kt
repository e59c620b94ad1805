/*
 * One guide program; the server may leave any of its fields out.
 */
package br.cdn.tv.br.stbnative.data.model

data class EpgResponse(val start: String?, val stop: String?, val title: String?)
