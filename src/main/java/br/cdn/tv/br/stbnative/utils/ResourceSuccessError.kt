package br.cdn.tv.br.stbnative.utils

/**
 * Result of a server call: the status, the body on success and a message.
 */
data class ResourceSuccessError<out T>(val status: Status, val data: T?, val message: String?)
