/*
 * Rewrites every request from ChannelService's OkHttp client. It drops any existing user-agent
 * header and adds a fixed User-Agent. It sets X-App-Type to "premium" when the IS_PREMIUM config
 * value, reread per call, parses as true, and to "app" otherwise.
 */
package player

import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HeaderInterceptor(private val service: ChannelService) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original: Request = chain.request()
        val userAgent = "sampleplay-stb/2.4.0"
        val isPremium = service.config[PropertiesEnum.IS_PREMIUM].toBoolean()
        val xAppType = if (isPremium) "premium" else "app"

        val request = original.newBuilder()
            .removeHeader("user-agent")
            .addHeader("User-Agent", userAgent)
            .addHeader("X-App-Type", xAppType)
            .build()

        return chain.proceed(request)
    }
}
