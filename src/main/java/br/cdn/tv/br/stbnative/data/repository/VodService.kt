/*
 * Loads the VOD categories from the configured server, using the access token that
 * TokenRequest.execute stored.
 */
package br.cdn.tv.br.stbnative.data.repository

import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.data.remote.StbApi
import br.cdn.tv.br.stbnative.data.remote.safeCall
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.PrefUtil
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

/**
 * The VOD catalogue, read with the stored sign-in's access token.
 */
class VodService(config: Config, private val preferences: SharedPreferences, context: Context) {
    /**
     * Built once from the config given at construction.
     */
    private val api = StbApi.create(config[PropertiesEnum.BASE_URL])

    suspend fun all(): ResourceSuccessError<List<Categories>> {
        // The token is read from the JSON stored under "userData" at every call; it is null when
        // no sign-in is stored or the value cannot be read.
        val token = PrefUtil.getObjectFromSharedPreferences(preferences, "userData", AuthRenewResponseDTO::class.java)?.token
        // With no token, an empty "t" is sent, and safeCall reports whatever the server answers.
        return safeCall { api.vodCategories(token.orEmpty()) }
    }
}
