/*
 * Declares the server's calls as a Retrofit interface, with a factory that builds it for a given
 * base URL over one shared client. safeCall wraps each call and turns its Response into a
 * ResourceSuccessError. Repositories create an api from the configured base URL and pass each call
 * through safeCall. token sends the refresh token as "refresh"; renew, account, guide,
 * vodCategories and drm send the access token as "t".
 */
package br.cdn.tv.br.stbnative.data.remote

import br.cdn.tv.br.stbnative.data.model.CategoriesResponse
import br.cdn.tv.br.stbnative.data.model.EpgResponse
import br.cdn.tv.br.stbnative.data.remote.responses.Provider
import br.cdn.tv.br.stbnative.data.remote.responses.SelfAccount
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.Status
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The provider's server, under the base URL of the settings.
 */
interface StbApi {
    @GET("auth/token")
    suspend fun token(@Query("refresh") refreshToken: String): Response<AuthRenewResponseDTO>

    @GET("auth/renew")
    suspend fun renew(@Query("t") token: String): Response<AuthRenewResponseDTO>

    @GET("account")
    suspend fun account(@Query("t") token: String): Response<SelfAccount>

    /**
     * Retrofit resolves url against the base URL, so a full address is used unchanged and a
     * relative one is appended.
     */
    @GET
    suspend fun categories(@Url url: String): Response<List<CategoriesResponse>>

    /**
     * guide fills the path segment; start and end go as query strings exactly as given.
     */
    @GET("channels/{guide}/guide")
    suspend fun guide(
        @Path("guide") guide: String,
        @Query("t") token: String,
        @Query("start") start: String,
        @Query("end") end: String
    ): Response<List<EpgResponse>>

    @GET("providers")
    suspend fun providers(): Response<List<Provider>>

    @GET("providers-dev")
    suspend fun providersDev(): Response<List<Provider>>

    @GET("vod/categories")
    suspend fun vodCategories(@Query("t") token: String): Response<List<Categories>>

    @GET("drm")
    suspend fun drm(@Query("t") token: String): Response<Map<String, String>>

    companion object {
        // One client for every base URL, so its connections and threads are shared.
        private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()

        // Each call builds a new Retrofit around the shared client. Retrofit rejects a base URL
        // whose path does not end in "/", so the setting must end with one for paths like
        // "auth/token" to be appended.
        fun create(baseUrl: String): StbApi = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(StbApi::class.java)
    }
}

/**
 * Runs one server call; a non-2xx answer or a failed connection becomes an ERROR result.
 */
suspend fun <T> safeCall(request: suspend () -> Response<T>): ResourceSuccessError<T> = try {
    val response = request()
    if (response.isSuccessful) {
        // A 2xx answer with an empty body, such as 204, gives SUCCESS with null data; the
        // repositories turn that into an empty list with orEmpty.
        ResourceSuccessError(Status.SUCCESS, response.body(), null)
    } else {
        // For example, a 401 answer gives ERROR with the message "HTTP 401".
        ResourceSuccessError(Status.ERROR, null, "HTTP ${response.code()}")
    }
} catch (e: CancellationException) {
    // Rethrown so a cancelled coroutine stops; without this, the catch below would report the
    // cancellation as an ERROR result.
    throw e
} catch (e: Exception) {
    // An exception with no message falls back to its toString, so the message is never null.
    ResourceSuccessError(Status.ERROR, null, e.message ?: e.toString())
}
