/*
 * After the given delay, requests a new token with the refresh token. On success it stores the
 * token, schedules the next renewal and refetches channels.
 */
package player

import android.util.Log
import auth.TokenRequest
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.delay

suspend fun PlayerFragment.renewToken(renewDelay: Long) {
    delay(renewDelay)
    val response = TokenRequest(
        requireContext(), getPref()
    ).execute(rToken)
    when (response.status) {
        Status.SUCCESS -> {
            val res = response.data
            val lifetime = res?.lifetime?.times(1000)
            token = res?.token
            economicFlag = res?.economic!!
            tokenExpireTime = PlayerFragment.now().time + lifetime!!
            // The lifetime is in seconds and becomes milliseconds, and the next renewal waits a
            // tenth of it. For example, 3600 s gives 3,600,000 ms and a 360,000 ms delay.
            tokenExpireDelay = (tokenExpireTime - PlayerFragment.now().time) / 10
            startTokenRenewal(tokenExpireDelay)
            Log.i("PlayerFragment", "USER AGENT 2.4.0")
            fetchChannels()
        }

        else -> Log.i("PlayerFragment", "Não conseguiu renovar o token ${response.message}")
    }
}
