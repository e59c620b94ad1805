package br.cdn.tv.br.stbnative.data.repository

import android.content.Context
import br.cdn.tv.br.stbnative.data.model.CategoriesResponse
import br.cdn.tv.br.stbnative.data.model.EpgResponse
import br.cdn.tv.br.stbnative.data.remote.StbApi
import br.cdn.tv.br.stbnative.data.remote.safeCall
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Channels and guides from the server; the stored channel list lives in the "Storage" preferences.
 */
class ChannelsRepository(private val context: Context) {
    private val preferences = context.getSharedPreferences("Storage", Context.MODE_PRIVATE)

    private fun api() = StbApi.create(Config(context, preferences)[PropertiesEnum.BASE_URL])

    /**
     * Emits the categories, each with its channels, read from url; a failure emits an Error.
     */
    fun getAllChannelsAndCategories(url: String): Flow<Resource<List<CategoriesResponse>>> = flow {
        val result = safeCall { api().categories(url) }
        emit(
            if (result.status == Status.SUCCESS) Resource.Success(result.data.orEmpty())
            else Resource.Error(result.message.orEmpty())
        )
    }

    /**
     * Emits the guide's programs between start and end (epoch seconds); null when the call fails.
     */
    fun getGuideChannel(guide: String, token: String, start: String, end: String): Flow<List<EpgResponse>?> = flow {
        emit(safeCall { api().guide(guide, token, start, end) }.data)
    }

    fun deleteAll() {
        preferences.edit().remove("channels").apply()
    }

    fun saveAllChannels(channels: List<ChannelData>) {
        preferences.edit().putString("channels", Gson().toJson(channels)).apply()
    }
}
