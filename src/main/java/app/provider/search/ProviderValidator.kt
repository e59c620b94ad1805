package app.provider.search

import br.cdn.tv.br.stbnative.data.remote.responses.Provider

/**
 * Compares typed provider input with the edges of listed providers.
 */
object ProviderValidator {
    private val scheme = Regex("^https?://")

    /**
     * Trims, lowercases and drops an http(s) scheme and a trailing slash, so
     * " HTTPS://Tv.Example/" gives "tv.example".
     */
    fun normalize(input: String): String = input.trim().lowercase().replace(scheme, "").removeSuffix("/")

    /**
     * True when a provider's edge, normalized the same way, equals normalized.
     */
    fun isListed(normalized: String, providers: List<Provider>): Boolean =
        providers.any { normalize(it.edge) == normalized }
}
