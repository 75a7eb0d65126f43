/*
 * An in-app message dialog whose done button defaults to the update label.
 */
package com.galmeto.blaze.ui.dialog

import com.galmeto.blaze.R

class AppUpdateDialog : InAppMessageDialog() {
    override val defaultDoneBtnText = R.string.update
}
