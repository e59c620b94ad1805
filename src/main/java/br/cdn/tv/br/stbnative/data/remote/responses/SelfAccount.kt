package br.cdn.tv.br.stbnative.data.remote.responses

/**
 * The signed-in account; parpass is the hash of its parental PIN.
 */
data class SelfAccount(val name: String?, val parpass: String?)
