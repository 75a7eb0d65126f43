/*
 * Drives the VPN connect screen: a tap on the connect button checks the network, the selected
 * server and VPN consent, then starts the V2Ray service and schedules a WorkManager job to run
 * VpnDisconnectWorker after the session length. Status codes from the service arrive through
 * MainViewModel LiveData and switch the UI between connecting, connected and disconnected states,
 * start the countdown timer and, when ads are enabled, open the ad-loading screens. A rewarded ad
 * adds one hour to the session by raising connectSessionTime, rescheduling the disconnect job and
 * restarting the countdown. Session length, start time and the running flag live in MainViewModel,
 * and the selected server in ServerListViewModel. The activity itself holds the worker id, the
 * timer and the loaded reward ad.
 */
package com.galmeto.blaze.ui.connect

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import ads.AdmobManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.messaging.FirebaseMessaging
import com.mapps.jetvpn.ui.serverlist.ServerListViewModel
import com.galmeto.blaze.R
import com.galmeto.blaze.model.VpnServer
import com.galmeto.blaze.ui.adloading.AdLoadingViewModel
import com.galmeto.blaze.ui.adloading.ConnectAdLoadingActivity
import com.galmeto.blaze.ui.adloading.DisconnectAdLoadingActivity
import com.galmeto.blaze.ui.dialog.AppUpdateDialog
import com.galmeto.blaze.ui.dialog.InAppMessageDialog
import com.galmeto.blaze.ui.serverlist.ServerListActivity
import com.galmeto.blaze.ui.splash.AppConfigViewModel
import com.galmeto.blaze.ui.widget.KenBurnsView
import com.galmeto.blaze.util.AppUtils
import com.galmeto.blaze.viewmodel.MainViewModel
import com.galmeto.blaze.worker.VpnDisconnectWorker
import com.galmeto.blaze.service.V2RayServiceManager
import com.tbruyelle.rxpermissions3.RxPermissions
import com.tencent.mmkv.MMKV
import dagger.hilt.android.AndroidEntryPoint
import databinding.ActivityConnectBinding
import databinding.RewardAdBinding
import enums.AdLoadResult
import enums.ToastType
import extensions.isInternetAvailable
import extensions.loadSvg
import extensions.toast
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

@AndroidEntryPoint(AppCompatActivityBase::class)
class ConnectActivity : Hilt_ConnectActivity() {

    companion object {
        /**
         * MMKV key for the reward flag in the default store: set to true when a reward is earned,
         * and written back to false on MSG_STATE_STOP_SUCCESS.
         */
        const val IS_CONNECT_REWARD_OWNED_KEY = "IS_CONNECT_REWARD_OWNED_KEY"
        const val REMAINING_CONNECTED_TIME_MILLIS_KEY = "REMAINING_CONNECTED_TIME_MILlIS_KEY"

        /**
         * Extra session length per earned reward, in milliseconds: 60 * 1000 * 60 = 3,600,000 ms,
         * which is one hour.
         */
        const val EXTRA_CONNECTING_TIME = 60 * 1000 * 60

        /**
         * Fragment tags for the two dialogs. dismissAppUpdateDialogIfVisible finds the update
         * dialog through its tag rather than through the appUpdateDialog field.
         */
        const val IN_APP_MESSAGE_DIALOG_TAG = "IN_APP_MESSAGE_DIALOG_TAG"
        const val APP_UPDATE_DIALOG_TAG = "APP_UPDATE_DIALOG_TAG"
    }

    @Inject
    lateinit var admobManager: AdmobManager

    /**
     * Activity-scoped view models. They outlive configuration changes, so session state kept in
     * MainViewModel survives a screen rotation.
     */
    val adLoadingViewModel by viewModels<AdLoadingViewModel>()
    val mainViewModel: MainViewModel by viewModels()
    val appConfigViewModel: AppConfigViewModel by viewModels()
    val serverListViewModel: ServerListViewModel by viewModels()
    /**
     * Lazily opened default MMKV store. startV2Ray reads the persisted "SELECTED_SERVER" entry
     * from it before it starts the service.
     */
    private val mainStorage: MMKV? by lazy {
        MMKV.defaultMMKV()
    }

    /**
     * True from the start of a reward-ad load until either load callback runs.
     */
    private var isRewardAdLoading = false
    /**
     * In-memory copy of the reward flag that is also written to MMKV under
     * IS_CONNECT_REWARD_OWNED_KEY.
     */
    private var isConnectTimeRewardOwned = false

    private var inAppMessageDialog: InAppMessageDialog? = null
    private var appUpdateDialog: AppUpdateDialog? = null
    private var appMigrateDialog: AlertDialog? = null

    private lateinit var alarmManager: AlarmManager
    /**
     * Id of the pending VpnDisconnectWorker job. It is null until startV2Ray schedules one. It is
     * cancelled on stop success and replaced when a reward extends the session.
     */
    private var disconnectWorkerRequestId: UUID? = null
    private lateinit var binding: ActivityConnectBinding

    /**
     * Assigned only after the first layout pass, so stopPinTranslateAnimation checks isInitialized
     * before it cancels.
     */
    private lateinit var locationPinAnimator: Animator
    var selectedVpnServer: VpnServer? = null

    /**
     * Registered while the activity is being constructed, as the result API requires. RESULT_OK
     * means the user accepted the system VPN consent dialog. Any other result leaves the service
     * stopped and the UI unchanged.
     */
    private val requestVpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == RESULT_OK) {
            this.startV2Ray()
            this.changeUiStateToConnecting()
        }
    }


    /**
     * These launchers are assigned in setupUI. setupUI must therefore run in onCreate, before the
     * activity is started, and before any status callback tries to launch them.
     */
    private lateinit var serverActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var connectAdResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var disconnectAdResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Null means no ad is loaded. loadRewardedAd loads an ad when this is null and shows it
     * otherwise. The show callbacks set it back to null, so each ad is shown at most once.
     */
    private var rewardedAd: RewardedAd? = null
    private var rewardAdBinding: RewardAdBinding? = null
    private var rewardAdLoadingDialog: AlertDialog? = null
    private var remainConnectedTimeMillis: Long = 0L

    private lateinit var closeRewardHandler: Handler
    /**
     * A new timer is created on every start. Callers cancel the old one only if the lateinit field
     * has been set.
     */
    private lateinit var connectCountDownTimer: CountDownTimer


    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MMKV.mmkvWithID("your_mmkv_id", 1, "your_encryption_key")

        // The binding must exist before setupUI or any observer touches a view.
        binding = ActivityConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)


        binding.btnShareApp.setOnClickListener {
            shareApp()
        }

        alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager

        retrieveFcmToken()

        // setupUI comes before setupViewModel because connection-status callbacks launch
        // connectAdResultLauncher, which is only assigned inside setupUI.
        setupUI()
        syncSelectedServerUi()
        setupViewModel()
        // Runs in the background and does not block the rest of onCreate.
        copyAssets()
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33). A refusal only
        // shows a toast and blocks nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RxPermissions(this)
                .request(Manifest.permission.POST_NOTIFICATIONS)
                .subscribe {
                    if (!it) toast(R.string.toast_permission_denied)
                }
        }
        // Shows the update dialog right away when the configured version code is newer than the
        // installed one.
        this.showUpdateDialogIfRequired()
        // The in-app message appears 2 seconds after creation, once the screen is started, and
        // closes any update dialog shown just before it.
        lifecycleScope.launch {
            delay(2000L)
            // whenStarted suspends until the lifecycle is at least STARTED. lifecycleScope cancels
            // the coroutine if the activity is destroyed first.
            whenStarted { showInAppMessageDialog() }
        }

        admobManager.checkAdMobGDPRConsent(this)

        // The first tap loads a reward ad and opens the waiting dialog. Later taps show an ad that
        // is already loaded.
        binding.btnIncreaseConnectingTime.setOnClickListener {
            loadRewardedAd()
        }
    }

    /**
     * Attaches observers for the running flag and the service status codes, then starts listening
     * for service broadcasts. The observers are added before the listener starts, so no early
     * status is missed by the UI.
     */
    private fun setupViewModel() {
        mainViewModel.updateTestResultAction.observe(this) { }

        // When running, the server is re-read from ServerListViewModel. The countdown resumes from
        // the time left: a 1,800,000 ms session started 600,000 ms ago resumes at 1,200,000 ms. If
        // no server is selected, the service is stopped and the UI reset, because the connected
        // state needs a server to display.
        mainViewModel.isRunning.observe(this) { isRunning ->
            if (isRunning) {
                selectedVpnServer = serverListViewModel.selectedServer
                val selectedVpnServer = this.selectedVpnServer
                if (selectedVpnServer != null) {
                    changeUiStateToConnected(selectedVpnServer)
                    startConnectCountDownTimer(this.remainingConnectTime)
                } else {
                    AppUtils.stopVService(this)
                    hideGetRewardButton()
                    changeUiStateToDisconnected()
                    stopConnectTimer()
                }
            } else {
                changeUiStateToDisconnected()
                hideGetRewardButton()
            }
        }

        // Status codes reported by the VPN service
        mainViewModel.connectionStatus.observe(this) {
            when (it) {
                V2RayServiceManager.MSG_STATE_RUNNING -> {
                    // intentionally blank, nothing to do here
                }

                V2RayServiceManager.MSG_STATE_NOT_RUNNING -> {
                    changeUiStateToDisconnected()
                    hideGetRewardButton()
                }

                // This is the result of the ping test started by testCurrentServerRealPing when
                // the service reports MSG_STATE_START_SUCCESS.
                V2RayServiceManager.MSG_MEASURE_DELAY_SUCCESS -> {
                    toast(resources.getString(R.string.connection_test_succeed))
                }

                // A failed delay test counts as a failed connection: the service is stopped and
                // the timer, reward button and UI are all reset.
                V2RayServiceManager.MSG_MEASURE_DELAY_FAILURE -> {
                    AppUtils.stopVService(this)
                    toast(resources.getString(R.string.connection_test_failed), ToastType.ERROR)
                    stopConnectTimer()
                    hideGetRewardButton()
                    changeUiStateToDisconnected()

                }

                // Starts the ping test, then shows the connect ad screen and the reward button
                // only when ads are enabled. The speed-rate observer added here is removed in
                // stopShowingSpeedRate on MSG_STATE_STOP_SUCCESS.
                V2RayServiceManager.MSG_STATE_START_SUCCESS -> {
                    mainViewModel.testCurrentServerRealPing()
                    if (admobManager.checkIsAdsEnabled()) {
                        showConnectAdLoadingActivity()
                        showGetRewardButton()
                    }

                    mainViewModel.speedRate.observe(this) {
                        setSpeedRate(it)
                    }
                }

                // Resets the session to its default length and clears the reward flag, both in
                // memory and in MMKV. It also cancels the pending disconnect job, so that job
                // cannot fire during a later session.
                V2RayServiceManager.MSG_STATE_STOP_SUCCESS -> {
                    stopShowingSpeedRate()
                    stopConnectTimer()
                    isConnectTimeRewardOwned = false
                    MMKV.defaultMMKV().encode(IS_CONNECT_REWARD_OWNED_KEY, false)

                    mainViewModel.connectSessionTime = mainViewModel.defaultConnectSessionMillis
                    changeUiStateToDisconnected()

                    disconnectWorkerRequestId?.let { requestId ->
                        cancelVpnDisconnect(this, requestId)
                    }
                }

                // Only the reward button is hidden here. The connection-state text is left to the
                // other status messages.
                V2RayServiceManager.MSG_STATE_START_FAILURE -> {
                    hideGetRewardButton()
                }

                71 -> {
                    // intentionally blank, nothing to do here
                }
            }
        }

        // Listening starts after every observer above is registered.
        mainViewModel.startListenBroadcast()
    }


    /**
     * Checks the saved selection against the local server list by remarks. If no entry matches,
     * the selection is cleared both here and in the view model, and startConnect will then ask the
     * user to pick a server.
     */
    private fun syncSelectedServerUi() {
        this.selectedVpnServer = serverListViewModel.selectedServer
        val selectedServer = this.selectedVpnServer ?: return
        // This can be null if the list is not loaded yet. find then yields null and the saved
        // selection is cleared.
        val serverList = serverListViewModel.localServerList.value
        val matchedServer = serverList?.find { it.remarks == selectedServer.remarks }
        if (matchedServer != null) {
            this.changeSelectedServerUi(matchedServer)
        } else {
            this.selectedVpnServer = null
            serverListViewModel.clearSelectedServer()
        }
    }


    /**
     * Two-step flow. A load opens the waiting dialog, onAdLoaded reveals the dialog's show button,
     * and that button calls showRewardedVideo. When an ad is already loaded, it is shown at once.
     */
    private fun loadRewardedAd() {
        if (rewardedAd == null) {
            isRewardAdLoading = true

            showRewardAdLoadingDialog()

            val adRequest = AdRequest.Builder().build()

            RewardedAd.load(
                this,
                admobManager.connectTimeRewardUnitId!!,
                adRequest,
                object : RewardedAdLoadCallback() {
                    // On a load failure the waiting dialog closes and a toast appears. rewardedAd
                    // stays null, so the next tap tries the load again.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Timber.tag("AdmobManager").d(adError.message)
                        isRewardAdLoading = false
                        rewardedAd = null

                        closeRewardAdLoadingDialog()
                        toast(R.string.reward_ad_load_failed)
                    }

                    // The show button is revealed before rewardedAd is assigned. Its click is
                    // handled only after this main-thread callback returns, so by then the ad is
                    // in place.
                    override fun onAdLoaded(ad: RewardedAd) {
                        enableShowRewardButton()

                        Timber.tag("AdmobManager").d("Ad was loaded.")
                        rewardedAd = ad
                        isRewardAdLoading = false
                    }
                })
        } else {
            showRewardedVideo()
        }
    }

    /**
     * Removes every speedRate observer owned by this activity and hides the rate panel until the
     * next start success.
     */
    private fun stopShowingSpeedRate() {
        mainViewModel.speedRate.removeObservers(this)
        binding.layoutConnectionSpeedRate.visibility = View.GONE
    }

    /**
     * Cancelling a job that has already finished or been cancelled has no effect in WorkManager.
     */
    fun cancelVpnDisconnect(context: Context, workRequestId: UUID) {
        WorkManager.getInstance(context).cancelWorkById(workRequestId)
    }

    /**
     * Enqueues a one-shot VpnDisconnectWorker whose delay counts from the enqueue time. For
     * example, a 1,800,000 ms session makes it run about 30 minutes later. The returned id lets
     * the caller cancel or replace the job.
     */
    private fun scheduleVpnDisconnect(context: Context, millisInFuture: Long): UUID {
        val workRequest = OneTimeWorkRequest.Builder(VpnDisconnectWorker::class.java)
            .setInitialDelay(millisInFuture, TimeUnit.MILLISECONDS)
            .build()

        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(workRequest)

        return workRequest.id
    }

    /**
     * first is the upload rate and second the download rate. Both are shown as raw numbers. The
     * panel becomes visible when the first value arrives.
     */
    private fun setSpeedRate(rate: Pair<Long, Long>) {
        val visibility = binding.layoutConnectionSpeedRate.visibility
        if (visibility != View.VISIBLE) {
            binding.layoutConnectionSpeedRate.visibility = View.VISIBLE
        }
        binding.txtUploadRate.text = "${rate.first}"
        binding.txtDownloadRate.text = "${rate.second}"
    }

    /**
     * Asks for the messaging token asynchronously. A failure only writes a verbose log line, and
     * nothing else in the activity waits for the result.
     */
    private fun retrieveFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
            } else {
                Timber.tag("blaze-fcm")
                    .v("Fetching FCM registration token failed: %s", task.exception?.message)
            }
        }
    }

    /**
     * Copies geosite.dat and geoip.dat from the APK assets root into the user asset folder, but
     * only when the target file is missing, so existing copies are never overwritten. Disk work
     * runs on the IO dispatcher, and any exception is logged without being rethrown.
     */
    private fun copyAssets() {
        val extFolder = AppUtils.userAssetPath(this)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val geo = arrayOf("geosite.dat", "geoip.dat")
                assets.list("")
                    ?.filter { geo.contains(it) }
                    ?.filter { !File(extFolder, it).exists() }
                    ?.forEach {
                        val target = File(extFolder, it)
                        assets.open(it).use { input ->
                            FileOutputStream(target).use {
                                input.copyTo(it)
                            }
                        }
                        Timber.tag("com.galmeto.blaze").i("Copied from apk assets folder to ${target.absolutePath}")
                    }
            } catch (e: Exception) {
                Timber.tag("com.galmeto.blaze").e(e, "asset copy failed")
            }
        }
    }

    /**
     * Adds EXTRA_CONNECTING_TIME to the session. For example, a 30-minute session becomes 90
     * minutes. The disconnect job is replaced with one delayed by the full new session length from
     * now, but only when a job id exists. The countdown then restarts from remainingConnectTime.
     */
    private fun doubleConnectTime() {
        // The old timer is cancelled first so that two timers never write the time text at the
        // same moment.
        if (::connectCountDownTimer.isInitialized) {
            connectCountDownTimer.cancel()
        }

        mainViewModel.connectSessionTime =
            mainViewModel.connectSessionTime + EXTRA_CONNECTING_TIME
        // The current time is recorded in the view model before remainingConnectTime is read
        // below.
        mainViewModel.saveClientConnectedTime(System.currentTimeMillis())

        disconnectWorkerRequestId?.let { requestId ->
            cancelVpnDisconnect(this, requestId)
            disconnectWorkerRequestId = scheduleVpnDisconnect(
                this,
                mainViewModel.connectSessionTime
            )
        }

        startConnectCountDownTimer(this.remainingConnectTime)
    }

    private fun hideGetRewardButton() {
        binding.btnIncreaseConnectingTime.visibility = View.GONE
    }

    /**
     * Launched on start success when ads are enabled. The outcome is handled by
     * connectAdResultLauncher in setupUI.
     */
    private fun showConnectAdLoadingActivity() {
        val intent = Intent(this, ConnectAdLoadingActivity::class.java)
        connectAdResultLauncher.launch(intent)
    }

    private fun showGetRewardButton() {
        binding.btnIncreaseConnectingTime.visibility = View.VISIBLE
    }

    private fun showDisconnectAdLoadingActivity() {
        val intent = Intent(this, DisconnectAdLoadingActivity::class.java)
        disconnectAdResultLauncher.launch(intent)
    }

    /**
     * Shows the server's remarks and loads a round flag SVG whose file name is the lowercased
     * country code.
     */
    private fun changeSelectedServerUi(vpnServer: VpnServer) {
        binding.txtSelectedServer.text = vpnServer.remarks
        binding.imgSelectedServerWorld.loadSvg(
            "https://hatscripts.github.io/circle-flags/flags//" + vpnServer.countryCode.toString()
                .lowercase() + ".svg"
        )
    }

    /**
     * The three ripple states differ only in circle colour, main circle size and duration. The
     * connecting state keeps whatever main size the previous state set, and only the connected
     * state uses a slower 3000 ms cycle.
     */
    fun changeRippleAnimationForConnectingState() {
        binding.rippleCircle.setSecondaryCirclesColor(Color.parseColor("#B2B2B2"))

        binding.rippleCircle.setAnimationDuration(2000)
        binding.rippleCircle.startAnimation()
    }

    fun changeRippleAnimationForDisconnectedState() {
        binding.rippleCircle.setSecondaryCirclesColor(Color.parseColor("#c1c5c5"))

        binding.rippleCircle.setMainCircleSize(10f)

        binding.rippleCircle.setAnimationDuration(2000)
        binding.rippleCircle.startAnimation()
    }

    fun changeRippleAnimationForConnectedState() {
        binding.rippleCircle.setSecondaryCirclesColor(Color.parseColor("#d7dbdb"))

        binding.rippleCircle.setMainCircleSize(10f)

        binding.rippleCircle.setAnimationDuration(3000)
        binding.rippleCircle.startAnimation()
    }

    /**
     * The chosen server comes back through serverActivityLauncher, which also starts a connection
     * to it.
     */
    fun showServerListActivity() {
        val intent = Intent(this, ServerListActivity::class.java)
        serverActivityLauncher.launch(intent)
    }

    /**
     * Updates the flag and name like changeSelectedServerUi, then switches the text, ripple,
     * button drawable and small icon to the connected look.
     */
    fun changeUiStateToConnected(vpnServer: VpnServer) {
        binding.imgSelectedServerWorld.loadSvg(
            "https://hatscripts.github.io/circle-flags/flags//" + vpnServer.countryCode.toString()
                .lowercase() + ".svg"
        )
        binding.txtSelectedServer.text = vpnServer.remarks

        binding.txtConnectionState.setTextColor(resources.getColor(R.color.colorPing))
        binding.txtSelectedServerConnectionState.text = resources.getString(R.string.connected)

        changeRippleAnimationForConnectedState()

        binding.btnConnectCircle.setBackgroundDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_btn_connect_connected,
                null
            )
        )

        binding.imgConnectedSmallIcon.visibility = View.VISIBLE

        binding.txtConnectionState.text = resources.getString(R.string.connected)
    }

    private fun changeUiStateToDisconnected() {
        binding.txtSelectedServerConnectionState.text = resources.getString(R.string.disconnected)
        changeRippleAnimationForDisconnectedState()

        binding.btnConnectCircle.setBackgroundDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_btn_connect,
                null
            )
        )

        binding.imgConnectedSmallIcon.visibility = View.GONE

        binding.txtConnectionState.setTextColor(Color.RED)
        binding.txtConnectionState.text = resources.getString(R.string.disconnected)
    }

    /**
     * Shown while waiting for the service. The connected or disconnected state replaces it once a
     * status message or isRunning change arrives.
     */
    private fun changeUiStateToConnecting() {
        changeRippleAnimationForConnectingState()

        binding.btnConnectCircle.setBackgroundDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_btn_connect_connecting,
                null
            )
        )

        binding.imgConnectedSmallIcon.visibility = View.GONE

        binding.txtConnectionState.setTextColor(Color.parseColor("#ffA500"))

        binding.txtConnectionState.text = resources.getString(R.string.connecting)
    }

    /**
     * Opens the system share chooser with a plain-text message that contains the store link.
     */
    fun shareApp() {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT,
                "Blaze Unlimited Free VPN:\nhttps://play.google.com/store/apps/details?id=com.galmeto.blaze&hl=en"
            )
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, "Share via")
        startActivity(shareIntent)
    }

    fun setupUI() {
        // The pin path uses view widths and heights, which are 0 before layout. The listener waits
        // for the first layout pass and removes itself, so the animation starts once.
        binding.imgConnectWorldMap.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val bgDrawableWidth = binding.imgConnectWorldMap.width
                val bgDrawableIntrinsicWidth = binding.imgConnectWorldMap.drawable.intrinsicWidth

                binding.imgConnectWorldMap.viewTreeObserver.removeOnGlobalLayoutListener(this)

                startPinTranslateAnimation()
            }
        }
        )

        binding.viewSelectedServerBg.setOnClickListener {
            this.showServerListActivity()
        }

        binding.btnConnectCircle.setOnClickListener {
            startConnect()
        }

        // Any RESULT_OK from the connect ad screen shows the reward button. CANCELLED then resets
        // the timer, hides the button and shows the disconnected UI, without calling stopVService.
        // Results other than RESULT_OK are ignored.
        connectAdResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                val adLoadResultValue =
                    data?.getSerializableExtra("connect_ad_result_key") as AdLoadResult
                showGetRewardButton()
                if (adLoadResultValue == AdLoadResult.CANCELLED) {
                    stopConnectTimer()
                    hideGetRewardButton()
                    changeUiStateToDisconnected()

                }
            }
        }

        // SUCCESS, FAILURE and TIMEOUT all lead to a disconnect, so a failed or slow ad still ends
        // the session. Any other result leaves the connection running.
        disconnectAdResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                val adLoadResultValue =
                    data?.getSerializableExtra("disconnect_ad_load_result_key") as AdLoadResult
                when (adLoadResultValue) {
                    AdLoadResult.SUCCESS, AdLoadResult.FAILURE, AdLoadResult.TIMEOUT -> {
                        AppUtils.stopVService(this)
                        changeUiStateToDisconnected()
                        stopConnectTimer()
                        mainViewModel.connectSessionTime = mainViewModel.defaultConnectSessionMillis
                    }

                    else -> {}
                }
            }
        }

        // API 33 and later use the typed getSerializableExtra, while older versions cast the
        // result. A chosen server is stored in the view model and connected with isTest = true,
        // which skips the disconnect branch, so picking a server while connected restarts on the
        // new one.
        serverActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                if (data != null) {
                    val selectedServer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getSerializableExtra("SELECTED_SERVER", VpnServer::class.java)
                    } else {
                        data.getSerializableExtra("SELECTED_SERVER") as VpnServer
                    }
                    this.selectedVpnServer = selectedServer
                    selectedServer?.let {
                        serverListViewModel.selectedServer = it
                        changeSelectedServerUi(it)
                        startConnect(isTest = true)
                    }
                }
            }
        }
    }

    /**
     * While running, an ordinary click disconnects, either through the disconnect ad or directly
     * when ads are off. Otherwise the method checks the network and the server, then either
     * restarts a running service or starts a new one.
     */
    private fun startConnect(isTest: Boolean = false) {
        // When already connected and about to disconnect
        if (mainViewModel.isRunning.value == true && isTest.not()) {
            appConfigViewModel.logFirebaseErrorEvent(
                errorName = "Click_Disconnect",
                errorMessage = "Disconnect button clicked",
                eventType = "click"
            )
            // If ads enabled then show disconnect ads and then disconnect connection.
            if (admobManager.checkIsAdsEnabled()) {
                showDisconnectAdLoadingActivity()
            } else {
                // If ads disabled then simply disconnect connection without showing any ad.
                AppUtils.stopVService(this)
                stopConnectTimer()
                mainViewModel.connectSessionTime = mainViewModel.defaultConnectSessionMillis
                hideGetRewardButton()
            }
        } else {
            // About to connect and change UI state to start or loading state (i.e. CONNECTING)

            if (isInternetAvailable().not()) {
                toast(
                    resources.getString(R.string.check_your_internet_connection),
                    ToastType.ERROR
                )
                return
            }

            appConfigViewModel.logFirebaseErrorEvent(
                errorName = "Click_Connect",
                errorMessage = "Connect button clicked",
                eventType = "click"
            )

            if (this.selectedVpnServer == null) {
                toast(R.string.please_select_server, ToastType.ERROR)
                return
            }

            // This is reached while running only when isTest is true, as with a new server pick.
            // The service is restarted instead of prepared again.
            if (mainViewModel.isRunning.value == true) {
                this.changeUiStateToConnecting()
                this.restartV2Ray()
            } else {
                // VpnService.prepare returns null when consent is already granted. Otherwise it
                // returns the system consent intent, whose result arrives in requestVpnPermission.
                val intent = VpnService.prepare(this)
                if (intent == null) {
                    this.changeUiStateToConnecting()
                    this.startV2Ray()
                } else requestVpnPermission.launch(intent)
            }
        }
    }

    // Shows the dialog that waits for the reward ad to load.
    fun showRewardAdLoadingDialog() {
        // Closes any earlier dialog and inflates a fresh binding, so the click listener below is
        // attached to the view that is actually shown.
        closeRewardAdLoadingDialog()

        rewardAdBinding = RewardAdBinding.inflate(layoutInflater)

        if ((rewardAdLoadingDialog != null) && (rewardAdLoadingDialog!!.isShowing)
            && (isFinishing.not()) && (isDestroyed.not())
        ) {
            rewardAdLoadingDialog!!.dismiss()
        }

        val builder = AlertDialog.Builder(
            this,
            R.style.RoundedAlertDialogTheme
        )
            .setView(rewardAdBinding?.root)
            .setCancelable(false)

        rewardAdBinding?.btnShowRewardAd?.setOnClickListener {
            closeRewardAdLoadingDialog()
            binding.btnIncreaseConnectingTime.visibility = View.GONE
            showRewardedVideo()
        }

        rewardAdLoadingDialog = builder.create()

        rewardAdLoadingDialog?.show()

        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        // The dialog width is 80% of the screen: a 1080 px wide screen gives 864 px. setLayout
        // comes after show, when the dialog window exists.
        val desiredWidth = (screenWidth * 0.8).toInt()


        val window = rewardAdLoadingDialog?.window
        window?.setLayout(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Does nothing when no dialog was created or it is already hidden.
     */
    fun closeRewardAdLoadingDialog() {
        if (rewardAdLoadingDialog?.isShowing == true) {
            rewardAdLoadingDialog!!.dismiss()
        }
    }

    /**
     * If the dialog has already been closed, the button is not revealed. rewardedAd is still kept,
     * so the next tap on the main reward button shows the ad directly.
     */
    fun enableShowRewardButton() {
        // If reward ad loading dialog is showing and ad load is done, then enable the show reward btn on the dialog
        if ((rewardAdLoadingDialog != null) && (rewardAdLoadingDialog!!.isShowing)) {
            rewardAdBinding?.btnShowRewardAd?.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing while rewardedAd is null. The full-screen callbacks set rewardedAd back to null
     * after a dismissal or a failure to show, so the next request loads a fresh ad.
     */
    private fun showRewardedVideo() {
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Timber.tag("connect reward ad").d("Ad was dismissed.")
                rewardedAd = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Timber.tag("AdmobManager").d("Ad failed to show.")
                rewardedAd = null
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is showed.
                Timber.tag("connect reward ad").d("Ad showed fullscreen content.")
            }
        }

        // Runs when the user earns the reward: marks the reward as owned in memory and in MMKV,
        // then extends the session by one hour.
        rewardedAd?.show(this) { rewardItem ->
            // Handle user earned reward.

            Timber.tag("connect reward ad").d("User earned the reward.")
            toast(R.string.get_connection_time_reward_success)

            isConnectTimeRewardOwned = true
            MMKV.defaultMMKV().encode(IS_CONNECT_REWARD_OWNED_KEY, true)

            doubleConnectTime()
        }
    }

    /**
     * Session length minus the time elapsed since startConnectionTime. For example, 3,600,000 −
     * (now − start = 1,000,000) gives 2,600,000 ms. The result goes negative once the session has
     * passed.
     */
    val remainingConnectTime: Long
        get() = mainViewModel.connectSessionTime - ((System.currentTimeMillis() - mainViewModel.startConnectionTime))

    /**
     * Ticks every 1000 ms. The text is minutes and seconds from millisUntilFinished without zero
     * padding, so 125,000 ms shows "2:5". A duration of zero or less makes CountDownTimer call
     * onFinish at once.
     */
    private fun startConnectCountDownTimer(duration: Long) {
        connectCountDownTimer = object :
            CountDownTimer(duration, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                when {
                    // The branch is chosen by the live remainingConnectTime, not by the timer's
                    // own millisUntilFinished.
                    remainingConnectTime > 0 -> {
                        // Show remained connecting time
                        val remainingSeconds = (millisUntilFinished / 1000).toInt()

                        val minutes = remainingSeconds / 60
                        val seconds = remainingSeconds % 60

                        binding.textConnectionTime.text =
                            "$minutes:$seconds"

                    }

                    else -> {
                        // Session time is over: disconnect only when extra time had been granted
                        val duration =
                            mainViewModel.connectSessionTime - mainViewModel.defaultConnectSessionMillis
                        if (duration > TimeUnit.MILLISECONDS.toSeconds(EXTRA_CONNECTING_TIME.toLong())
                        ) {
                            disconnectWorkerRequestId?.let { requestId ->
                                cancelVpnDisconnect(this@ConnectActivity, requestId)
                            }

                            showGetRewardButton()
                            AppUtils.stopVService(this@ConnectActivity)
                            changeUiStateToDisconnected()
                            mainViewModel.connectSessionTime = mainViewModel.defaultConnectSessionMillis
                        }
                    }
                }
            }

            // Shows the zero-time text when the timer runs out. Cancelled timers do not reach
            // this.
            override fun onFinish() {
                binding.textConnectionTime.text = resources.getString(R.string.zero_time)
            }
        }.start()
    }

    private fun hmsTimeFormatter(milliSeconds: Long): String {
        @SuppressLint("DefaultLocale") val hms = String.format(
            Locale.getDefault(), "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(milliSeconds),
            TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - TimeUnit.HOURS
                .toMinutes(
                    TimeUnit.MILLISECONDS.toHours(milliSeconds)
                ),
            TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES
                .toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(milliSeconds)
                )
        )
        return hms
    }

    /**
     * Used by every stop path: resets the stored start time, shows zero time and cancels the timer
     * if one was ever created.
     */
    private fun stopConnectTimer() {
        mainViewModel.resetStartConnectionTime()
        binding.textConnectionTime.text = resources.getString(R.string.zero_time)
        if (::connectCountDownTimer.isInitialized) {
            connectCountDownTimer.cancel()
        }
    }

    /**
     * The path starts at (0, 0) and then visits four points. For a 1000×600 map, a 40×40 pin and
     * an 80 px flag they are (500, 300), (500, 80), (960, 80) and (40, 300). Each pass takes 8 s
     * and reverses forever.
     */
    fun startPinTranslateAnimation() {
        val path = Path().apply {
            lineTo(
                binding.imgConnectWorldMap.width / 2f,
                binding.imgConnectWorldMap.height / 2f
            )
            lineTo(
                binding.imgConnectWorldMap.width / 2f,
                binding.imgSelectedServerWorld.height.toFloat()
            )
            lineTo(
                (binding.imgConnectWorldMap.width - binding.imgLocationPin.width).toFloat(),
                binding.imgSelectedServerWorld.height / 2f + binding.imgLocationPin.height
            )
            lineTo(
                binding.imgLocationPin.width.toFloat(),
                binding.imgConnectWorldMap.height / 2f
            )
        }

        locationPinAnimator =
            ObjectAnimator.ofFloat(binding.imgLocationPin, View.X, View.Y, path).apply {
                duration = 8000
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
    }

    fun stopPinTranslateAnimation() {
        if (::locationPinAnimator.isInitialized) {
            locationPinAnimator.cancel()
        }
    }

    /**
     * Returns without starting the service or scheduling a job unless a server is saved in MMKV
     * and also selected in the view model. On success it records the start time and schedules the
     * disconnect job after connectSessionTime.
     */
    fun startV2Ray() {
        if (mainStorage?.decodeString("SELECTED_SERVER").isNullOrEmpty()) {
            return
        }
        if (serverListViewModel.selectedServer == null) {
            return
        }

        V2RayServiceManager.startV2Ray(this)

        mainViewModel.saveClientConnectedTime(System.currentTimeMillis())

        disconnectWorkerRequestId = scheduleVpnDisconnect(
            this,
            mainViewModel.connectSessionTime
        )
    }

    /**
     * Resets the session to its default length and stops a running service and timer. It then
     * waits 500 ms before calling startV2Ray on the main thread. The Observable subscription is
     * not kept.
     */
    @SuppressLint("CheckResult")
    fun restartV2Ray() {
        mainViewModel.connectSessionTime = mainViewModel.defaultConnectSessionMillis

        if (mainViewModel.isRunning.value == true) {
            AppUtils.stopVService(this)
            stopConnectTimer()
        }
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                startV2Ray()
            }
    }

    private fun stopWorldMapMovingAnimation() {
        binding.imgConnectWorldMap.animation.cancel()
    }

    private fun showImagePortion(imageView: KenBurnsView) {
        // Get the drawable of the ImageView
        val drawable = imageView.drawable ?: return

        // Get the dimensions of the image and the ImageView
        val imageWidth = drawable.intrinsicWidth
        val imageHeight = drawable.intrinsicHeight
        val viewWidth = imageView.width
        val viewHeight = imageView.height

        // Zoom the image by setting the scale factor
        val zoomFactor = 4.0f

        val matrix = Matrix()

        matrix.setScale(zoomFactor, zoomFactor)
    }

    /**
     * Returns when no message is configured. Otherwise it closes a visible update dialog and shows
     * the message. A forced message cannot be cancelled, and the done button opens its action URL.
     */
    private fun showInAppMessageDialog() {
        val inAppMessage = this.mainViewModel.dataStore.inAppMessage.value ?: return
        this.dismissAppUpdateDialogIfVisible()
        inAppMessageDialog = InAppMessageDialog()
        inAppMessageDialog?.setOnDoneActionClickListener {
            this.openActionUrl(inAppMessage.actionUrl)
        }
        inAppMessageDialog?.setCancelBtnText(resources.getString(R.string.cancel))
        inAppMessageDialog?.setDoneBtnText(inAppMessage.actionTitle)
        inAppMessageDialog?.setTitleAndMessage(inAppMessage.title, inAppMessage.message)
        inAppMessageDialog?.setShowsDialog(true)
        inAppMessageDialog?.isCancelable = !inAppMessage.isForceMessage
        inAppMessageDialog?.show(
            supportFragmentManager,
            IN_APP_MESSAGE_DIALOG_TAG
        )
    }

    /**
     * Closes any earlier update dialog, then shows a new one only when the configured version code
     * is higher, for example 42 against an installed 41. A forced update cannot be cancelled, and
     * done opens the download URL in the store or the browser, as the config says.
     */
    private fun showUpdateDialogIfRequired() {
        if (appUpdateDialog != null) this.dismissAppUpdateDialogIfVisible()
        val appUpdateInfo = this.mainViewModel.dataStore.appUpdateInfo.value ?: return
        val isNewVersionAvailable =
            appUpdateInfo.latestVersionCode > AppUtils.currentVersionCode
        if (!isNewVersionAvailable) {
            return
        }
        this.appUpdateDialog = AppUpdateDialog()
        appUpdateDialog?.setOnDoneActionClickListener {
            AppUtils.openUrlWithPlayStoreOrChrome(
                this,
                appUpdateInfo.downloadUrl,
                appUpdateInfo.isPlayStoreDownload
            )
        }
        appUpdateDialog?.setTitleAndMessage(
            resources.getString(R.string.update_dialog_title),
            appUpdateInfo.updateGuideMessage
        )
        appUpdateDialog?.setShowsDialog(true)
        appUpdateDialog?.isCancelable = !appUpdateInfo.isForceUpdate
        appUpdateDialog?.show(
            supportFragmentManager,
            APP_UPDATE_DIALOG_TAG
        )
    }

    private fun openActionUrl(actionUrl: String?) {
        AppUtils.openUrlInChrome(this, actionUrl)
    }

    /**
     * Looks the dialog up by tag in the fragment manager, so it can also find an instance that the
     * appUpdateDialog field does not hold.
     */
    fun dismissAppUpdateDialogIfVisible() {
        val existingDialog = supportFragmentManager.findFragmentByTag(
            APP_UPDATE_DIALOG_TAG
        )
        if (existingDialog is AppUpdateDialog && existingDialog.dialog?.isShowing!!) {
            existingDialog.dialog?.dismiss()
        }
    }

}
