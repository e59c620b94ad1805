package player;

import android.content.DialogInterface;

import dialog.ChannelDialog;

/**
 * Starts the dialog's timer once the dialog is actually on screen.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final PlayerFragment fragment;

    public final ChannelDialog dialog;

    public DialogShowListener(PlayerFragment playerFragment, ChannelDialog channelDialog) {
        this.fragment = playerFragment;
        this.dialog = channelDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Each show starts a new ChannelCountdownTimer, so timing begins when the dialog appears, not when
        // it is built.
        new ChannelCountdownTimer(this.fragment, this.dialog).start();
    }
}
