/*
 * Loads the public or the dev provider list from the configured server and reports whether the
 * config marks the app as premium.
 */
package br.cdn.tv.br.stbnative.data.repository

import br.cdn.tv.br.stbnative.data.remote.StbApi
import br.cdn.tv.br.stbnative.data.remote.responses.Provider
import br.cdn.tv.br.stbnative.data.remote.safeCall
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

class ProviderRepository(private val config: Config) {
    /**
     * Built once when the repository is created, so a later base URL change needs a new
     * repository.
     */
    private val api = StbApi.create(config[PropertiesEnum.BASE_URL])

    suspend fun getAll(): Resource<List<Provider>> = toResource(safeCall { api.providers() })

    suspend fun getProvidersDev(): Resource<List<Provider>> = toResource(safeCall { api.providersDev() })

    /**
     * true only for "true" in any letter case; any other value, including an empty one, gives
     * false.
     */
    fun isPremiumApp(): Boolean = config[PropertiesEnum.IS_PREMIUM].toBoolean()

    /**
     * An ERROR result becomes Resource.Error with its message, or "" when there is none; a null
     * body becomes an empty list.
     */
    private fun toResource(result: ResourceSuccessError<List<Provider>>): Resource<List<Provider>> =
        if (result.status == Status.SUCCESS) Resource.Success(result.data.orEmpty())
        else Resource.Error(result.message.orEmpty())
}
