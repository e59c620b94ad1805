package dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * A confirmation dialog with a positive and a negative button, each running its action.
 */
class ChannelDialog(
    context: Context,
    title: String,
    message: String,
    positiveText: String,
    negativeText: String,
    onPositive: () -> Unit,
    onNegative: () -> Unit
) : AlertDialog(context) {
    init {
        setTitle(title)
        setMessage(message)
        setButton(DialogInterface.BUTTON_POSITIVE, positiveText) { _, _ -> onPositive() }
        setButton(DialogInterface.BUTTON_NEGATIVE, negativeText) { _, _ -> onNegative() }
    }
}
