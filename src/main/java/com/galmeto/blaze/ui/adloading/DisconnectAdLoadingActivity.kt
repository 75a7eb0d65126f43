/*
 * The same ad flow, returning its result under a disconnect key.
 */
package com.galmeto.blaze.ui.adloading

class DisconnectAdLoadingActivity : ConnectAdLoadingActivity() {
    override val resultKey = "disconnect_ad_load_result_key"
}
