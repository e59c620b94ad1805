package app.channels

import br.cdn.tv.br.stbnative.presentation.VodActivity

/**
 * Runnable que atualiza o texto do cronômetro (mode 0) ou avança a contagem regressiva (outros modos)
 */
class TimeoutRunnable(private val parent: VodFragment, private val mode: Int) : Runnable {
    /**
     * Mode 0 only redraws the label. Other modes decrement timeLeft, open a new VodFragment at
     * zero, or call startCountdown again.
     */
    override fun run() {
        if (mode == 0) {
            parent.timeoutTextView.text = "${parent.timeLeft}s"
        } else {
            parent.timeLeft--
            if (parent.timeLeft <= 0) {
                (parent.activity as VodActivity).showFragment(VodFragment())
            } else {
                parent.startCountdown()
            }
        }
    }
}
