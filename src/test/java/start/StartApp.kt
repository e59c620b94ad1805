package start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import auth.TokenRequest
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.MainActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import player.PlayerFragment
import stubs.StubServer

/**
 * The app's start under Robolectric (run by build-support/start.sh, not by the test suite): the
 * device signs in through the app's TokenRequest at the server its settings name, MainActivity
 * starts and plays a channel, and the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("Storage", Context.MODE_PRIVATE)
        prefs.edit().putString("rtoken", StubServer.REFRESH_TOKEN).commit()
        val signIn = runBlocking { TokenRequest(app, prefs).execute(StubServer.REFRESH_TOKEN) }
        println("sign-in: ${signIn.status} ${signIn.message.orEmpty()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        fun player() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PlayerFragment
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline && player()?.currentProgramText?.text.isNullOrEmpty()) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        val player = player()
        println("screen: ${activity.javaClass.simpleName} showing ${player?.javaClass?.simpleName}")
        println("playing: ${player?.numberView?.text} ${player?.lastChannelName} <- ${player?.exoPlayer?.currentMediaItem?.localConfiguration?.uri}")
        println("now: ${player?.currentProgramText?.text}, next: ${player?.nextText?.text}")
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height}, overlay ${if (player?.channelInfoLayout?.visibility == View.VISIBLE) "shown" else "hidden"})")
    }
}
