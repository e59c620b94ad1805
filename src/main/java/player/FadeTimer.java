/*
 * Runs two timed actions on PlayerFragment from one CountDownTimer, chosen by the type given at
 * construction: the fade of the info overlay and the delayed jump to the typed channel number. The
 * caller picks the total duration.
 */
package player;

import android.os.CountDownTimer;
import android.view.View;

/**
 * Countdown with 100 ms ticks. Type 0 fades out and hides the channel info layout, and other types
 * switch to the typed channel number.
 */
public final class FadeTimer extends CountDownTimer {
    public final int timerType;
    public final PlayerFragment fragment;

    public FadeTimer(PlayerFragment playerFragment, long millis, int timerType) {
        // The tick interval is fixed at 100 ms, so the last-second fade below gets about ten alpha
        // steps.
        super(millis, 100);
        this.timerType = timerType;
        this.fragment = playerFragment;
    }

    @Override
    public final void onFinish() {
        switch (this.timerType) {
            case 0:
                PlayerFragment playerFragment = this.fragment;
                View view = playerFragment.channelInfoLayout;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                View layout = playerFragment.channelInfoLayout;
                if (layout != null) {
                    // Alpha goes back to fully opaque after hiding, so the next show starts
                    // visible and does not keep the last faded value.
                    layout.setAlpha(1.0f);
                }
                // Clears showInfo, marking the overlay as hidden.
                playerFragment.showInfo = false;
                return;
            default:
                this.fragment.switchToChannelNumber();
                return;
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        switch (this.timerType) {
            case 0:
                // Fades the info layout out during the last second.
                if (millisUntilFinished < 1000) {
                    // Example: with 400 ms left the alpha is 0.4. The layout reaches 0 only when
                    // onFinish hides it.
                    float alpha = ((float) millisUntilFinished) / 1000.0f;
                    View view = this.fragment.channelInfoLayout;
                    if (view != null) {
                        view.setAlpha(alpha);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
