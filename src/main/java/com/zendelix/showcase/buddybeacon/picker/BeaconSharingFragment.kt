/*
 * Lets the user choose how long the buddy beacon keeps sending, manage the buddies who may follow,
 * get, share or revoke a follow link, and start or stop the beacon. Followers and the share link
 * come from BeaconSharingViewModel LiveData, and user edits go back through addFollowers,
 * removeFollowers, requestShareLink and revokeShareLink. The sending duration is stored in
 * BuddyBeaconPreferences, and a preference listener registered between onStart and onStop rebuilds
 * the duration rows and button label whenever those keys change. BuddyBeaconService is bound for
 * the same span: its running-state callbacks drive the button label, while start and stop are sent
 * as intents with an action string. Confirmation dialogs are told apart by tag in onClick2.
 */
package com.zendelix.showcase.buddybeacon.picker

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.datacollector.DataCollector
import com.zendelix.format.FormattedText
import com.zendelix.framework.PermissionUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.CrashlyticsAccess
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.viewmodel.BeaconSharingViewModel
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences.SendingDuration
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.FeatureStatusBannerView
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings

/**
 * Allows to start and stop the beacon as well as to select the buddies that may follow,
 * using the [BuddyBeaconService]
 */
class BeaconSharingFragment :
    NavigationRequest(),
    BuddyFollowerAdapter.Listener,
    UserPickerFragment.SelectionListener,
    BuddyBeaconManager.RunningStateListener,
    AlertDialogFragment.OnButtonClickListener {

    /**
     * Set only while the service is bound, between onServiceConnected and unbind or disconnect;
     * every call on it uses a safe call, so those calls are skipped when it is null.
     */
    private var beaconService: BuddyBeaconService? = null
    /**
     * View references are assigned in onCreateView and read from click and preference listeners
     * through safe calls.
     */
    private var durationListContainer: ViewGroup? = null
    private var followerList: RecyclerView? = null
    private var followerAdapter: BuddyFollowerAdapter? = null
    private var getLinkView: TextView? = null
    private var linkContent: ViewGroup? = null
    private var followLinkText: TextView? = null
    private var shareLinkButton: ImageButton? = null
    private var revokeLinkView: TextView? = null
    private var startStopButton: StandardButton? = null
    private var featureStatusBanner: FeatureStatusBannerView? = null
    private lateinit var viewModel: BeaconSharingViewModel
    private lateinit var buddyBeaconSettings: BuddyBeaconPreferences
    private var ooiIdList: ArrayList<String>? = null
    /**
     * Duration chosen from a row while the beacon was running, held until the restart dialog's
     * positive button is handled in onClick2; cancelling the dialog leaves it set but unused.
     */
    private var beaconDurationType: SendingDuration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the follower list and share link outlive view recreation and
        // configuration changes.
        viewModel = ViewModelProvider(this).get(BeaconSharingViewModel::class.java)
        val context = requireContext()
        buddyBeaconSettings = BuddyBeaconPreferences(context)
        ooiIdList = arguments?.getStringArrayList("ooi_id_list")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Analytics.trackScreen(null, this)
        val layout = LayoutHolder.inflate(R.layout.fragment_buddybeacon_sending_module, inflater, container)

        val toolbar = layout.findView<Toolbar>(R.id.toolbar)
        setToolbar(toolbar)
        toolbar.title = getString(R.string.buddybeacon_heading)

        durationListContainer = layout.findView(R.id.duration_type_list)
        // Reads buddyBeaconSettings, so it depends on onCreate having run first.
        rebuildDurationList()

        followerList = layout.findView(R.id.follower_list)
        // Column count comes from screen width divided by thumbnail width, see getColumnCount.
        val layoutManager = GridLayoutManager(context, getColumnCount())
        followerList?.layoutManager = layoutManager
        followerAdapter = BuddyFollowerAdapter(this)
        // Routes add and remove clicks from the grid back to onAddClicked and onBuddyClicked.
        followerAdapter?.listener = this
        followerList?.adapter = followerAdapter

        getLinkView = layout.findView(R.id.get_link)
        // The view does not change here; visibility switches only when the shareLink LiveData
        // emits.
        getLinkView?.setOnClickListener { viewModel.requestShareLink() }
        linkContent = layout.findView(R.id.link_content)
        followLinkText = layout.findView(R.id.follow_link)
        shareLinkButton = layout.findView(R.id.share_link_btn)
        shareLinkButton?.setOnClickListener {
            // The email intent is built only when the observed user has a non-null title;
            // otherwise tapping share does nothing.
            UserFeatureGate.observeUser(this) { theUser: User? ->
                val body = FormattedText.createResource(requireContext(), R.string.buddybeacon_share_email_body)
                    .withValue(followLinkText?.text.toString()).text
                val title = theUser?.title
                if (title != null) {
                    val subject = FormattedText.createResource(
                        requireContext(),
                        R.string.buddybeacon_share_email_subject
                    ).withValue(title).text
                    val intent = IntentFactory.createEmailIntent(requireContext(), body, subject)
                    startActivity(intent)
                }
            }
        }
        revokeLinkView = layout.findView(R.id.revoke_link)
        revokeLinkView?.setOnClickListener { viewModel.revokeShareLink() }

        startStopButton = layout.findView(R.id.button_start_stop_beacon)
        // Uses the stored status until the bound service reports its real running state through
        // onRunningChanged.
        setButtonLabel(!buddyBeaconSettings.isStatusActive)
        startStopButton?.setOnClickListener {
            toggleBeacon()
        }
        featureStatusBanner = layout.findView(R.id.feature_status_banner_view)

        attachView(layout.containerView)
        return layout.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Each follower update refreshes the grid, then applies any buddy ids passed in the
        // arguments.
        viewModel.followers.observe(safeViewLifecycleOwner, object : Observer<List<Buddy>?> {
            override fun onChanged(buddyList: List<Buddy>?) {
                followerAdapter?.setBuddies(buddyList)
                // The key is removed after use, so the ids passed to newInstance are added only
                // once, even when the observer fires again or the view is recreated from the same
                // arguments.
                val ooiIdList = arguments?.getStringArrayList("ooi_id_list")
                if (ooiIdList != null && !ooiIdList.isEmpty()) {
                    arguments?.remove("ooi_id_list")
                    onUsersSelected(ooiIdList)
                }
            }
        })
        // A null link shows only the get-link view; a non-null link shows the link, its share
        // button and the revoke view.
        viewModel.shareLink.observe(safeViewLifecycleOwner, object : Observer<String?> {
            override fun onChanged(shareLink: String?) {
                if (shareLink != null) {
                    followLinkText?.text = shareLink
                    getLinkView?.visibility = View.GONE
                    linkContent?.visibility = View.VISIBLE
                    revokeLinkView?.visibility = View.VISIBLE
                } else {
                    getLinkView?.visibility = View.VISIBLE
                    linkContent?.visibility = View.GONE
                    revokeLinkView?.visibility = View.GONE
                }
            }
        })
    }

    private fun rebuildDurationList() {
        // Clears earlier rows, because the preference listener calls this again on each duration
        // change and rows would otherwise be duplicated.
        durationListContainer?.removeAllViews()
        for (durationType in SendingDuration.values()) {
            val durationRow = LayoutInflater.from(requireContext())
                .inflate(R.layout.list_item_buddybeacon_duration, null)
            val checkbox = durationRow.findViewById<ImageView>(com.zendelix.skyline.R.id.checkbox)
            val titleView = durationRow.findViewById<TextView>(R.id.duration_type_name)
            val descView = durationRow.findViewById<TextView>(R.id.duration_type_desc)
            val stepperView = durationRow.findViewById<ViewGroup>(R.id.stepperView)
            val durationIncrement = durationRow.findViewById<ImageView>(R.id.stepper_increment)
            val durationDecrement = durationRow.findViewById<ImageView>(R.id.stepper_decrement)
            val divider = durationRow.findViewById<View>(R.id.divider)
            // Only the row whose ordinal is the last index hides its divider; with N values,
            // ordinal N-1 has none.
            divider.visibility =
                if (durationType.ordinal == SendingDuration.values().size - 1) View.GONE else View.VISIBLE
            // The mark is shown only on the stored duration; INVISIBLE rather than GONE keeps
            // every row's layout the same width.
            if (buddyBeaconSettings.sendingDuration == durationType) {
                checkbox.visibility = View.VISIBLE
            } else {
                checkbox.visibility = View.INVISIBLE
            }
            when (durationType) {
                SendingDuration.MANUAL -> {
                    titleView.text = getString(R.string.buddybeacon_share_manually_heading)
                    descView.text = getString(R.string.buddybeacon_share_manually_body)
                    stepperView.visibility = View.GONE
                }
                SendingDuration.AUTO -> {
                    titleView.text = getString(R.string.buddybeacon_share_during_tracking_heading)
                    descView.text = getString(R.string.buddybeacon_share_during_tracking_body)
                    stepperView.visibility = View.GONE
                }
                SendingDuration.INTERVAL -> {
                    // The interval row's title and description come from the stored interval, so a
                    // stepper tap writes the preference and the listener rebuilds the list with
                    // the new text.
                    titleView.text = buddyBeaconSettings.sendingDurationUntilInterval.toDisplayString(requireContext())
                    descView.text = buddyBeaconSettings.sendingDurationUntilInterval.getShareText(requireContext())
                    stepperView.visibility = View.VISIBLE
                    durationDecrement.setOnClickListener {
                        // previous() and next() decide the step and its limits; this only stores
                        // the result.
                        buddyBeaconSettings.sendingDurationUntilInterval =
                            buddyBeaconSettings.sendingDurationUntilInterval.previous()
                    }
                    durationIncrement.setOnClickListener {
                        buddyBeaconSettings.sendingDurationUntilInterval =
                            buddyBeaconSettings.sendingDurationUntilInterval.next()
                    }
                }
            }
            // While sending, switching to a different duration needs confirmation through the
            // restart dialog; otherwise, including re-selecting the current type, the value is
            // written directly.
            durationRow.setOnClickListener {
                val running = buddyBeaconSettings.isStatusActive
                val current = buddyBeaconSettings.sendingDuration
                if (running && current !== durationType) {
                    showDurationChangeDialog(durationType)
                } else {
                    buddyBeaconSettings.sendingDuration = durationType
                }
            }
            durationListContainer?.addView(durationRow)
        }
    }

    /**
     * The picker reports chosen ids back through onUsersSelected.
     */
    override fun onAddClicked() {
        val picker = UserPickerFragment.newInstance()
        picker.setListener(this)
        navigationDelegate.navigate(picker, null)
    }

    override fun onBuddyClicked(buddyId: String?) {
        // Null or empty ids are ignored so the view model never receives a blank id.
        if (buddyId.isNullOrEmpty()) {
            return
        }
        viewModel.removeFollowers(listOf(buddyId))
    }

    /**
     * Also called by the followers observer with the ids from the fragment arguments.
     */
    override fun onUsersSelected(buddyIds: List<String>?) {
        if (buddyIds.isNullOrEmpty()) {
            return
        }
        viewModel.addFollowers(buddyIds)
    }

    override fun onStart() {
        super.onStart()
        // Listener and binding exist only while started; onStop removes them again.
        BuddyBeaconPreferences.registerListener(requireContext(), preferenceListener)
        bindBeaconService()
    }

    override fun onStop() {
        super.onStop()
        unbindBeaconService()
        BuddyBeaconPreferences.unregisterListener(requireContext(), preferenceListener)
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; beaconService is filled in asynchronously by
     * onServiceConnected, not by this call.
     */
    private fun bindBeaconService() {
        if (activity != null) {
            val service = Intent(activity, BuddyBeaconService::class.java)
            activity?.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * An explicit unbind does not trigger onServiceDisconnected, so the status listener and
     * reference are cleared here instead.
     */
    private fun unbindBeaconService() {
        activity?.unbindService(serviceConnection)
        beaconService?.removeStatusListener(this)
        beaconService = null
    }

    /**
     * With no bound service isBeaconActive is false, so a tap goes down the start path.
     */
    private fun toggleBeacon() {
        val isBeaconActive = beaconService?.isBeaconActive ?: false
        // -- single touch to stop manual beacon
        if (isBeaconActive && !buddyBeaconSettings.isAutoSending) {
            stopBeacon()
            return
        }

        // -- ask before stopping the beacon during tracking
        if (isBeaconActive && buddyBeaconSettings.isAutoSending) {
            showStopWhileTrackingDialog()
            return
        }

        // Inactive with auto-sending needs a started track recording; if it is not started, a
        // message is shown and the label is restored from preferences.
        if (!isBeaconActive) {
            if (buddyBeaconSettings.isAutoSending) {
                if (!buddyBeaconSettings.isAutoSending) {
                    Toast.makeText(requireContext(), getString(R.string.buddybeacon_message_start_sending), Toast.LENGTH_LONG).show()
                    refreshBeaconState()
                    return
                }
                // Only the STARTED state counts; any other recorder state blocks starting.
                val settings = TrackRecorderSettings(requireContext())

                // -- track recording not active
                if (settings.state != DataCollector.TrackingState.STARTED) {
                    Toast.makeText(requireContext(), getString(R.string.buddybeacon_message_start_sending), Toast.LENGTH_LONG).show()
                    refreshBeaconState()
                    return
                }
            }

            // -- start the beacon once the permissions are granted
            if (PermissionUtils.hasPermissions(this) && PermissionUtils.checkLocationSettings(requireContext())) {
                startBeacon()
            }
        }
    }

    /** Shows the stored sending state until the bound service reports its own. */
    private fun refreshBeaconState() {
        setButtonLabel(!buddyBeaconSettings.isStatusActive)
    }

    /**
     * true shows the start label, false the stop label.
     */
    private fun setButtonLabel(isStopped: Boolean) {
        startStopButton?.text = getString(if (isStopped) R.string.buddybeacon_start_sharing_button else R.string.buddybeacon_stop_sending)
    }

    /**
     * The service acts on the action string; the label is refreshed from preferences at once and
     * later corrected by onRunningChanged.
     */
    private fun startBeacon() {
        CrashlyticsAccess.log("service started by user")
        val service = Intent(activity, BuddyBeaconService::class.java)
        service.action = "action_beacon_start"
        ContextCompat.startForegroundService(requireContext(), service)
        refreshBeaconState()
    }

    /**
     * Sent through startForegroundService like the start command, with the stop action.
     */
    private fun stopBeacon() {
        CrashlyticsAccess.log("service stopped by user")
        val service = Intent(activity, BuddyBeaconService::class.java)
        service.action = "action_beacon_stop"
        ContextCompat.startForegroundService(requireContext(), service)
        refreshBeaconState()
    }

    private fun showStopWhileTrackingDialog() {
        val dialog = AlertDialogFragment.newBuilder()
            .title(getString(R.string.buddybeacon_stop_sending_while_tracking_alert_title))
            .message(getString(R.string.buddybeacon_stop_sending_while_tracking_alert_message))
            .positiveButton(getString(R.string.buddybeacon_stop_sending_while_tracking_alert_button))
            .negativeButton(getString(R.string.cancel))
            .cancelable(true)
            .cancelableOnTouchOutside(true)
            .build()
        // This tag is how onClick2 recognises the stop-while-tracking confirmation.
        dialog.show(childFragmentManager, "stop_sending_confirmation_dialog")
    }

    /**
     * Updates that arrive while the fragment is not resumed, is being removed or has saved its
     * state are dropped; the label then keeps its previous value.
     */
    override fun onRunningChanged(running: Boolean) {
        if (isResumed && !isRemoving && !isStateSaved) {
            setButtonLabel(!running)
        }
    }

    /**
     * Only the positive button acts; negative or cancel changes nothing.
     */
    override fun onClick2(fragment: AlertDialogFragment, id: Int) {
        if (id == DialogInterface.BUTTON_POSITIVE) {
            if ("restart_sending_confirmation_dialog" == fragment.tag) {
                // Inside apply, this is beaconDurationType, the duration picked before the dialog
                // opened.
                beaconDurationType.apply {
                    if (this != null) {
                        buddyBeaconSettings.sendingDuration = this
                        // The new duration is always stored, but the running service is adjusted
                        // only when the beacon is active.
                        if (buddyBeaconSettings.isStatusActive) {
                            when (buddyBeaconSettings.sendingDuration) {
                                SendingDuration.AUTO -> {
                                    // For AUTO, sending continues only while a track recording is
                                    // active; otherwise the beacon is stopped.
                                    if (TrackRecorderSettings(requireContext()).isActive) {
                                        // -- track recording active, keep sending without a scheduled stop
                                        beaconService?.cancelScheduledStop()
                                        beaconService?.postNotification(buddyBeaconSettings.lastSentTime)
                                    } else {
                                        // -- track recording inactive, stop the beacon
                                        CrashlyticsAccess.log("service stopped during DURATION type change")
                                        val service = Intent(requireContext(), BuddyBeaconService::class.java)
                                        service.action = "action_beacon_stop"
                                        ContextCompat.startForegroundService(requireContext(), service)
                                    }
                                }
                                SendingDuration.INTERVAL -> {
                                    // With zero or negative hours nothing is scheduled and the
                                    // notification is not refreshed.
                                    val interval = buddyBeaconSettings.sendingHours
                                    if (interval > 0) {
                                        // -- schedule the stop after the selected interval
                                        beaconService?.scheduleStop(interval)
                                        beaconService?.postNotification(buddyBeaconSettings.lastSentTime)
                                    }
                                }
                                SendingDuration.MANUAL -> {
                                    // -- no scheduled stop when sending manually
                                    beaconService?.cancelScheduledStop()
                                    beaconService?.postNotification(buddyBeaconSettings.lastSentTime)
                                }
                            }
                        }
                    }
                }
            } else if ("stop_sending_confirmation_dialog" == fragment.tag) {
                // After stopping, the duration is forced to MANUAL; the preference listener then
                // rebuilds the rows to show it.
                CrashlyticsAccess.log("service stopped during track recording")
                stopBeacon()

                // -- switch duration type to manual
                buddyBeaconSettings.sendingDuration = SendingDuration.MANUAL
            }
        }
    }

    private fun showDurationChangeDialog(durationType: SendingDuration) {
        // Kept in a field because the dialog result in onClick2 does not carry the chosen
        // duration.
        beaconDurationType = durationType
        val dialog = AlertDialogFragment.newBuilder()
            .message(getString(R.string.buddybeacon_message_change_duration_type))
            .positiveButton(getString(R.string.ok))
            .negativeButton(getString(R.string.cancel))
            .cancelable(true)
            .cancelableOnTouchOutside(true)
            .build()
        // The tag matches the restart branch in onClick2.
        dialog.show(childFragmentManager, "restart_sending_confirmation_dialog")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // After a grant, location settings are checked again; if they fail, nothing starts.
        if (PermissionUtils.isGranted(requireContext(), requestCode, permissions, grantResults)) {
            if (!PermissionUtils.checkLocationSettings(requireContext())) {
                return
            }
            startBeacon()
        }
    }

    /**
     * Reacts only while registered between onStart and onStop; a null key returns early, and keys
     * other than these three are ignored.
     */
    private val preferenceListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, s: String?) {
            when (s ?: return) {
                "buddybeacon_status_active" -> {
                    setButtonLabel(!buddyBeaconSettings.isStatusActive)
                }
                "buddybeacon_pref_sending_duration" -> {
                    rebuildDurationList()
                }
                "buddybeacon_pref_sending_duration_until_interval" -> {
                    rebuildDurationList()
                }
            }
        }
    }
    /**
     * The binder is cast to LocalBinder, so this connection expects the service in the same
     * process.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            beaconService = (service as BuddyBeaconService.LocalBinder).service
            beaconService?.addStatusListener(this@BeaconSharingFragment)
            // Pushes the current state right after connecting, so the label reflects the service
            // rather than the stored status.
            onRunningChanged(beaconService?.isBeaconActive ?: false)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            beaconService?.removeStatusListener(this@BeaconSharingFragment)
            beaconService = null
            // Shows the start label once the service connection is lost.
            onRunningChanged(false)
        }
    }

    /**
     * Integer division drops the remainder: a 1080 px wide screen with 300 px thumbnails gives 3
     * columns.
     */
    private fun getColumnCount(): Int {
        val thumbWidth = resources.getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width)
        val width = resources.displayMetrics.widthPixels
        return width / thumbWidth
    }

    companion object Factory {
        /**
         * Factory method to create new instance of the fragments
         *
         * @param ooiIdList List<String> the list of buddy ids
         * @return [BeaconSharingFragment] the created fragment instance
         */
        @JvmStatic
        fun newInstance(ooiIdList: List<String>?): BeaconSharingFragment {
            // A null list leaves the key absent, so no followers are added when the fragment
            // opens.
            val args = Bundle()
            if (ooiIdList != null) {
                args.putStringArrayList("ooi_id_list", ArrayList(ooiIdList))
            }
            val fragment = BeaconSharingFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
