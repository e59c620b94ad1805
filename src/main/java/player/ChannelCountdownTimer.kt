/*
 * A CountDownTimer with two modes, chosen by the public constructors. For a channel switch, it
 * fades out the channel info layout during the last second, then plays the channel and starts its
 * EPG load. For a dialog, it counts down 10 seconds, updating the progress dialog message. Then,
 * if that dialog is still showing, it resumes the selected channel and dismisses the
 * ChannelDialog.
 */
package player

import android.os.CountDownTimer
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.mapper.toChannelData
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONException
import dialog.ChannelDialog

/**
 * Type 0 always pairs with a ChannelDTO in data and type 1 with a ChannelDialog. onFinish casts
 * data based on type, so the two must match.
 */
class ChannelCountdownTimer private constructor(
    private val type: Int,
    private val fragment: PlayerFragment,
    private val data: Any,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {


    /**
     * Ticks every 100 ms, which gives about ten alpha steps during the final second.
     */
    constructor(fragment: PlayerFragment, channel: ChannelDTO, millisInFuture: Long) : this(
        0,
        fragment,
        channel,
        millisInFuture,
        100
    )

    constructor(fragment: PlayerFragment, dialog: ChannelDialog) : this(
        1,
        fragment,
        dialog,
        10_000,
        1000
    )

    override fun onTick(millisUntilFinished: Long) {
        when (type) {
            0 -> {
                // Fade out the channel info during the last second
                if (millisUntilFinished < 1000) {
                    // For example, 600 ms left gives alpha 0.6.
                    fragment.channelInfoLayout!!.alpha = (millisUntilFinished.toFloat() / 1000)
                }
            }
            else -> {
                val progressDialog = fragment.progressDialog
                // toSeconds truncates, so 9,500 ms left shows 9.
                progressDialog?.setMessage(String.format(Locale.getDefault(),
                    fragment.getString(R.string.back_in_x),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                ))
            }
        }
    }

    override fun onFinish() {
        when (type) {
            0 -> {
                val channel = data as ChannelDTO
                try {
                    // If mapping or playChannel throws one of the caught exceptions, it is logged
                    // and startEpgLoad is skipped.
                    fragment.playChannel(true, channel.toChannelData())
                    fragment.startEpgLoad(channel)
                } catch (e: JSONException) {
                    println("Can't get channel data!")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                } catch (e2: NoSuchAlgorithmException) {
                    e2.printStackTrace()
                }
            }
            else -> {
                // Acts only while the fragment's progress dialog is still showing, so a dialog
                // that was already closed does not restart playback.
                fragment.progressDialog?.takeIf { it.isShowing }?.let {
                    fragment.isStopped = false
                    fragment.playSelectedChannel()
                    (data as ChannelDialog).dismiss()
                }
            }
        }
    }
}
