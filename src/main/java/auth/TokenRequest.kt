package auth

import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.data.remote.StbApi
import br.cdn.tv.br.stbnative.data.remote.responses.SelfAccount
import br.cdn.tv.br.stbnative.data.remote.safeCall
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.gson.Gson

/**
 * The sign-in service: a new access token from the device's refresh token, renewal of a valid
 * access token, and the signed-in account.
 */
class TokenRequest(context: Context, private val preferences: SharedPreferences) {
    private val api = StbApi.create(Config(context, preferences)[PropertiesEnum.BASE_URL])

    /**
     * A successful sign-in is stored as "userData", which the player reads when it starts.
     */
    suspend fun execute(refreshToken: String): ResourceSuccessError<AuthRenewResponseDTO> =
        safeCall { api.token(refreshToken) }.also {
            if (it.status == Status.SUCCESS && it.data != null) {
                preferences.edit().putString("userData", Gson().toJson(it.data)).apply()
            }
        }

    suspend fun renewToken(accessToken: String): ResourceSuccessError<AuthRenewResponseDTO> =
        safeCall { api.renew(accessToken) }

    suspend fun account(accessToken: String): ResourceSuccessError<SelfAccount> =
        safeCall { api.account(accessToken) }
}
