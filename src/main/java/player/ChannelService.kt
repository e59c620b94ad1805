/*
 * Builds a Retrofit client for the channel API and turns single-channel lookups into
 * ResourceSuccessError results. The constructor sets a 10-second connect timeout and adds a
 * HeaderInterceptor that reads this service's config on each request, so config must supply
 * BASE_URL before construction. findChannel calls ChannelClient.find. It returns the body as
 * Status.SUCCESS on a successful response, and maps HTTP failures and thrown exceptions to
 * Status.ERROR with a message.
 */
package player

import android.content.SharedPreferences
import android.util.Log
import br.cdn.tv.br.stbnative.presentation.channel.ChannelClient
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import java.net.ConnectException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChannelService(val config: Config, preferences: SharedPreferences) {
    val channelClient: ChannelClient

    init {
        val baseUrl = config[PropertiesEnum.BASE_URL]
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .addNetworkInterceptor(HeaderInterceptor(this))
            .build()
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        channelClient = retrofit.create(ChannelClient::class.java)
    }

    /**
     * Failures are returned as Status.ERROR results rather than thrown; a cancellation is rethrown.
     */
    suspend fun findChannel(token: String, id: Int): ResourceSuccessError<ChannelData> {
        return try {
            val response = channelClient.find(id, token)
            Log.i("ChannelService", "Status: ${response.code()}; Body: ${response.message()}")
            if (!response.isSuccessful) {
                Log.i("ChannelService", response.code().toString())
                when (response.code()) {
                    422, 400 -> {
                        // For 400 and 422 the error body is parsed as JSON and its "detail" field
                        // becomes the message. If the body is null or not valid JSON, the thrown
                        // exception falls to the generic catch below, and its message is returned
                        // instead.
                        val jsonObj = JSONObject(response.errorBody()!!.string())
                        val message = jsonObj["detail"].toString()
                        ResourceSuccessError(Status.ERROR, null, message)
                    }
                    else -> ResourceSuccessError(Status.ERROR, null, "Ocorreu um erro inesperado!")
                }
            } else {
                ResourceSuccessError(Status.SUCCESS, response.body(), "Logado com sucesso!")
            }
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; otherwise the generic Exception
            // catch would swallow it and return an error result.
            throw cause
        } catch (cause: ConnectException) {
            // Connection failures are caught before the generic handler and returned without
            // logging.
            ResourceSuccessError(Status.ERROR, null, cause.message.toString())
        } catch (cause: Exception) {
            Log.i("ChannelService", cause.message.toString())
            ResourceSuccessError(Status.ERROR, null, cause.message.toString())
        }
    }
}
