/*
 * Renews an access token once and reports the outcome to the activity. On success, any returned
 * data is stored as JSON under "userData" before the activity is notified. On error, the caller's
 * counter is increased and another renewal is requested, until failures reach three and the
 * activity is finished.
 */
package app.channels

import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Status
import com.google.gson.GsonBuilder
import kotlin.jvm.internal.Ref
import auth.TokenRequest

suspend fun authRenewCoroutine(
    repository: TokenRequest, accessToken: String?, activity: VodActivity,
    retryCount: Ref.IntRef, prefsEditor: SharedPreferences.Editor
) {
    // The !! throws if no access token was passed.
    val response = repository.renewToken(accessToken!!)

    when (response.status) {
        Status.SUCCESS -> {
            val data = response.data as AuthRenewResponseDTO?
            data?.let {
                val json = GsonBuilder().create().toJson(data, AuthRenewResponseDTO::class.java)
                prefsEditor.putString("userData", json)
                prefsEditor.apply()
            }
            activity.onRenewSuccess()
        }

        Status.ERROR -> {
            // The count lives in the caller's Ref, so it carries across retries; for example, two
            // earlier failures make this the third, which finishes.
            retryCount.element++
            if (retryCount.element >= 3) {
                activity.finish()
            } else {
                activity.retryRenew()
            }
        }
    }
}
