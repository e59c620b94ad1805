package br.cdn.tv.br.stbnative.presentation

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.channels.VodFragment
import app.channels.authRenewCoroutine
import auth.TokenRequest
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.PrefUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The VOD screen: renews the sign-in, then shows a VodFragment. errorCount and retryDelay carry the
 * load retries across fragments.
 */
class VodActivity : AppCompatActivity() {
    var errorCount = 0
    var retryDelay = 5
    lateinit var progressBar: ProgressBar
    private lateinit var prefs: SharedPreferences
    private val renewCount = Ref.IntRef()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod)
        progressBar = findViewById(R.id.vodProgress)
        prefs = getSharedPreferences("Storage", MODE_PRIVATE)
        renew()
    }

    private fun renew() {
        val token = PrefUtil.getObjectFromSharedPreferences(prefs, "userData", AuthRenewResponseDTO::class.java)?.token
        lifecycleScope.launch {
            authRenewCoroutine(TokenRequest(this@VodActivity, prefs), token, this@VodActivity, renewCount, prefs.edit())
        }
    }

    fun onRenewSuccess() = showFragment(VodFragment())

    /** Renews again a second later. */
    fun retryRenew() {
        Handler(Looper.getMainLooper()).postDelayed({ renew() }, 1000)
    }

    /** Shows the fragment in the container, with the loading indicator until it has loaded. */
    fun showFragment(fragment: VodFragment) {
        progressBar.visibility = View.VISIBLE
        supportFragmentManager.beginTransaction().replace(R.id.vodContainer, fragment).commit()
    }
}
