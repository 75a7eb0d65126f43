/*
 * Builds an AlertDialog from texts and a done action that callers set before the dialog is
 * created. The isCancelable setting decides whether a cancel button appears, and the done button
 * runs the stored action.
 */
package com.galmeto.blaze.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galmeto.blaze.R

/** A message with a done button that runs the done action; a cancel button unless it is forced. */
open class InAppMessageDialog : DialogFragment() {

    private var title: String? = null
    private var message: String? = null
    private var cancelBtnText: String? = null
    private var doneBtnText: String? = null
    private var onDoneActionClick: (() -> Unit)? = null
    /**
     * A string resource id, which AppUpdateDialog overrides.
     */
    protected open val defaultDoneBtnText = android.R.string.ok

    fun setOnDoneActionClickListener(listener: () -> Unit) {
        onDoneActionClick = listener
    }

    fun setTitleAndMessage(title: String?, message: String?) {
        this.title = title
        this.message = message
    }

    fun setCancelBtnText(text: String?) {
        cancelBtnText = text
    }

    fun setDoneBtnText(text: String?) {
        doneBtnText = text
    }

    /**
     * A null title or message leaves that part out; the done button falls back to
     * defaultDoneBtnText.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.RoundedAlertDialogTheme)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(doneBtnText ?: getString(defaultDoneBtnText)) { _, _ -> onDoneActionClick?.invoke() }
        // The cancel button has no listener of its own and only dismisses the dialog.
        if (isCancelable) builder.setNegativeButton(cancelBtnText ?: getString(R.string.cancel), null)
        return builder.create()
    }
}
