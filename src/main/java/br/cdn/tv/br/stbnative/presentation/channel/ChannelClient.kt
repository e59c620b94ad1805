/*
 * Retrofit API that fetches one channel by id, sending the token as the query parameter t.
 */
package br.cdn.tv.br.stbnative.presentation.channel

import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ChannelClient {
    @GET("channels/{id}")
    suspend fun find(@Path("id") id: Int, @Query("t") token: String): Response<ChannelData>
}
