package br.cdn.tv.br.stbnative.utils

/**
 * A remote-control key released on the main screen, posted on EventBus.
 */
class Event(val keyCode: Int)
