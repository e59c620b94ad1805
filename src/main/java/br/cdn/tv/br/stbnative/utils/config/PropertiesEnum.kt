package br.cdn.tv.br.stbnative.utils.config

/**
 * Keys of the app's settings file (assets/config.properties).
 */
enum class PropertiesEnum {
    BASE_URL,
    IS_PREMIUM,
    LASTCHAN
}
