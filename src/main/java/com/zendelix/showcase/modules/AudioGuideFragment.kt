/*
 * Lets the user switch an audio guide service on or off and pick nearby guide items to play. The
 * fragment binds to AudioGuideService from onStart to onStop and registers itself as a listener on
 * it while connected. The switch, permission results and item taps all lead into applySwitchState
 * or startAudioService, which send start or stop intents with startForegroundService. A tapped
 * item is kept in pendingItem when the player is not active and is played on the next
 * onEnabledChanged call. Nearby ids come from the view model and are shown in a child list
 * fragment.
 */
package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.exoplayer2.MediaItem
import com.zendelix.framework.PermissionUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.CrashlyticsAccess
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.audioguide.AudioGuideListFragment
import com.zendelix.showcase.content.audioguide.controller.AudioGuideController
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.audioguide.player.AudioGuidePreferences
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.viewmodel.AudioGuideViewModel

class AudioGuideFragment : NavigationRequest(),
    CompoundButton.OnCheckedChangeListener,
    AudioGuideListFragment.AudioGuideListener,
    AudioGuideManager.PlayerListener,
    SnippetListFragment.ItemClickListener {

    companion object {
        @JvmStatic
        fun newInstance(): AudioGuideFragment {
            return AudioGuideFragment()
        }
    }

    private var activeSwitch: SwitchCompat? = null
    private var audioGuideView: AudioGuideController? = null
    private var contentLayout: ConstraintLayout? = null
    private var currentTitle: TextView? = null
    private lateinit var viewModel: AudioGuideViewModel

    private var audioService: AudioGuideService? = null
    private var player: AudioGuideManager? = null

    /**
     * The connection callbacks arrive asynchronously after bindService, so audioService stays null
     * until onServiceConnected runs.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast expects the binder of a same-process AudioGuideService; any other IBinder
            // type would throw ClassCastException here.
            val binder = service as AudioGuideService.LocalBinder
            audioService = binder.getService()
            audioService?.also { serve ->
                serve.addListener(this@AudioGuideFragment)
            }
        }

        // Android calls this only when the connection is lost, not on unbindService, so
        // unbindAudioService removes the listener itself.
        override fun onServiceDisconnected(className: ComponentName) {
            if (audioService != null) {
                audioService?.also { serve ->
                    serve.removeListener(this@AudioGuideFragment)
                }
            }
            audioService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(AudioGuideViewModel::class.java)

        // The player is what onAudioGuideClick checks to decide between queueing an item and
        // starting the service.
        player = AudioGuideManager.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Analytics.trackScreen(null, this)

        val holder = LayoutHolder.inflate(R.layout.fragment_audio_guide, inflater, container)
        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setToolbar(toolbar)
        toolbar.title = getString(R.string.audio_guide)

        // The saved preference sets the starting state while no listener is attached yet, so this
        // assignment sends no intent.
        activeSwitch = holder.findView<SwitchCompat?>(R.id.switch_active)?.also {
            val guidePreferences =
                AudioGuidePreferences(requireContext())
            it.isChecked = guidePreferences.isActive
        }
        // The listener is attached only after the initial isChecked, so later toggles, including
        // those made in code, reach applySwitchState.
        activeSwitch?.setOnCheckedChangeListener(this)

        currentTitle =
            holder.findView<TextView?>(R.id.current_playing_title)

        contentLayout = holder.findView<ConstraintLayout?>(R.id.audio_guide_content)
            ?.also {
                // The controller is only built when the content layout is found; otherwise
                // audioGuideView stays null.
                audioGuideView = AudioGuideController(
                    requireContext(),
                    it,
                    AudioGuideController.PlayerType.REMOTE_ONLY
                )
            }

        setFragmentContainer(holder.findView(R.id.fragment_container))

        return holder.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Null emissions are ignored; each non-null list rebuilds the child list, so an empty list
        // still shows the configured empty message.
        viewModel.getAudioGuideIds().observe(observerLifecycleOwner()) { ids: List<String>? ->
            if (ids != null) {
                showNearbyItems(ids)
            }
        }
    }

    private fun showNearbyItems(ids: List<String>) {
        val emptyViewConfig: EmptyViewConfig = EmptyViewConfig.builder()
            .withMessage(requireContext().getString(R.string.audio_guide_nearby_empty_message))
            .build()

        val fragment = AudioGuideListFragment.AudioGuideFragmentBuilder()
            .withIds(ids)
            .withEmptyViewConfiguration(emptyViewConfig).build().apply {
                this.setListener(this@AudioGuideFragment)
            }

        // replace swaps out any earlier list in the container, so repeated emissions never stack
        // fragments.
        childFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_container,
                fragment,
                "item_snippets_nearby_fragment"
            )
            .commit()
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        applySwitchState(isChecked)
    }

    override fun onStart() {
        super.onStart()
        bindAudioService()
    }

    override fun onStop() {
        // Unbinding happens before super.onStop so the listener is removed while the fragment is
        // still started.
        unbindAudioService()
        super.onStop()
    }

    private fun bindAudioService() {
        if (activity != null) {
            val intent = Intent(activity, AudioGuideService::class.java)
            // BIND_AUTO_CREATE creates the service if it is not already running.
            activity?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindAudioService() {
        if (activity != null) {
            activity?.unbindService(serviceConnection)
            audioService?.removeListener(this)
            audioService = null
        }
    }

    /**
     * When the bound service already matches the requested state, nothing is sent. With no service
     * bound yet, audioService?.isEnabled is null and never equals isChecked, so the intent is
     * always sent.
     */
    private fun applySwitchState(isChecked: Boolean) {
        if (activity == null) return

        if (audioService?.isEnabled == isChecked) {
            return
        }

        // Turning off also goes through startForegroundService, with the stop action in the
        // intent.
        if (!isChecked) {
            CrashlyticsAccess.log("service stopped by user")
            val intent = Intent(activity, AudioGuideService::class.java)
            intent.action = "action_audio_guide_stop"
            ContextCompat.startForegroundService(requireActivity(), intent)

        } else {
            // Starting needs both location permission and enabled location; if either check fails,
            // nothing is sent from here.
            if (PermissionUtils.hasPermissions(this)
                && PermissionUtils.isLocationEnabled(requireContext())
            ) {
                startAudioService()
            }
        }
    }

    private fun startAudioService() {
        if (activity == null) return

        CrashlyticsAccess.log("service started by user")

        val serviceIntent = Intent(requireActivity(), AudioGuideService::class.java)
        serviceIntent.action = "action_audio_guide_start"
        ContextCompat.startForegroundService(requireActivity(), serviceIntent)
    }

    private var pendingItem: OoiDetailed? = null

    override fun onEnabledChanged(enabled: Boolean) {
        // Setting isChecked fires onCheckedChanged when the value changes, so applySwitchState
        // runs again and sends nothing if the bound service already reports that state.
        activeSwitch?.isChecked = enabled

        if (enabled) {
            Analytics.resetSession()
        } else {
            Analytics.pauseSession()
        }

        // A pending item is played once and then cleared, so a later enabled change does not
        // replay it.
        val item = pendingItem
        if (item != null) {
            player?.play(item)
            pendingItem = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // When permission is granted and location is on, the service starts; otherwise unchecking
        // the switch re-enters applySwitchState(false) through the listener.
        if (PermissionUtils.onLocationPermissionsResult(requireContext(), requestCode, permissions, grantResults)
            && PermissionUtils.isLocationEnabled(requireContext())
        ) {
            startAudioService()
        } else {
            activeSwitch?.isChecked = false
        }
    }

    // ItemClickListener

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.openSnippetFromBuilder(fragment, snippet)
    }

    // PlayerListener

    override fun onItemChanged(mediaItem: MediaItem?, detailed: OoiDetailed?) {
    }

    override fun onPlayingChanged(isPlaying: Boolean) {
    }

    // AudioGuideListFragment.AudioGuideListener

    override fun onAudioGuideClick(
        fragment: AudioGuideListFragment,
        item: OoiDetailed
    ) {
        // With an active player the item just joins the queue; with a null or inactive player it
        // waits in pendingItem while the service is switched on, and onEnabledChanged plays it.
        if (player?.isActive == true) {
            player?.addToQueue(item)
        } else {
            pendingItem = item
            applySwitchState(true)
        }
    }
}
