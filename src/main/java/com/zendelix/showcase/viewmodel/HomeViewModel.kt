/*
 * Supplies lazily created, self-registering LiveData sources for a home screen: the user profile,
 * the newest tour or track, offline map state and a community banner. Each getter builds its
 * source on first read, registers it, caches it in a private field and returns that cached
 * instance afterwards, while onCleared unregisters whichever sources were created. The latest-OOI
 * source listens for sync-reset and tour or track create, update and delete broadcasts, loads one
 * tour and one track, and publishes whichever was modified later. The banner source may auto-login
 * to add a session token to the banner's button URL.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.chainCombineOptional
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings

/**
 * Holds the user, the latest tour or track and the banner data.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * These stay null until the matching getter is first read, so a non-null field also means its
     * source has been registered and needs unregistering in onCleared.
     */
    private var userData: UserProfileLiveData? = null
    private var ooiData: BroadcastLiveData<OoiDetailed?>? = null
    private var trackerCache: OfflineMapsLiveData? = null
    private var bannerData: BroadcastLiveData<ViewRangerBanner?>? = null

    /**
     * A [LiveData] of the current user.
     */
    val user: LiveData<User>
        get() {
            if (userData != null) {
                return userData!!
            }

            val liveData = UserProfileLiveData.getInstance(getApplication())
            // Registering before caching keeps each cached source paired with exactly one
            // unregister call in onCleared.
            liveData.register()
            userData = liveData
            return liveData
        }

    /**
     * A [LiveData] of the latest tour or track OOI.
     */
    val latestOoi: LiveData<OoiDetailed?>
        get() {
            if (ooiData != null) {
                return ooiData!!
            }

            val context = getApplication<Application>()
            // This local shadows the field of the same name; the field is only assigned through
            // this.ooiData after registration.
            val ooiData = object : BroadcastLiveData<OoiDetailed?>(
                context,
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*")
            ) {

                // Only one tour and one track are loaded, since only the newest of each is needed
                // for the comparison below.
                override fun refresh() {
                    // The builder is kept unbuilt so the active-track exclusion can still be added
                    // before build is called inside the chained request.
                    val trackQuery = TracksRepositoryQuery.builder().count(1)
                    // Avoid loading the active track
                    val activeTrackId = TrackRecorderSettings(context).activeTrackId
                    // With no active track id, no exclusion is applied and the newest stored track
                    // is loaded.
                    activeTrackId?.let { trackQuery.excludeIds(it) }

                    val tourRequest = RepositoryManager.instance(getApplication<Application>())
                        .loadOois(
                            ToursRepositoryQuery.builder().count(1).build()
                        )

                    // The tour list is reduced to its first element or null, then the track
                    // request is chained on, and the listener receives a pair whose first is the
                    // tour and second is the track.
                    val combinedRequest = tourRequest
                        .transformOptional(FirstOoiMapper::toFirstOoi)
                        .chainCombineOptional {
                            val trackRequest = RepositoryManager.instance(getApplication<Application>())
                                .loadOois(trackQuery.build())
                            trackRequest
                                .transformOptional(FirstTrackMapper::toFirstOoi)
                        }

                    combinedRequest.async(object : ResultListener<Pair<OoiDetailed?, OoiDetailed?>> {
                        override fun onResult(pair: Pair<OoiDetailed?, OoiDetailed?>?) {
                            val firstTour = pair?.first
                            val firstTrack = pair?.second
                            // A missing tour, meta, timestamp or modification time falls back to
                            // an empty string before parsing.
                            val firstTourDate =
                                firstTour?.meta?.timestamp?.lastModifiedAt ?: ""
                            val tourTime = TimestampUtils.millisFromIso8601Timestamp(firstTourDate)
                            val firstTrackDate =
                                firstTrack?.meta?.timestamp?.lastModifiedAt ?: ""
                            val trackTime = TimestampUtils.millisFromIso8601Timestamp(firstTrackDate)

                            // Ties favour the track: a tour at 2000 ms against a track at 1000 ms
                            // gives the tour, while both at 1000 ms gives the track, and a null
                            // track then yields null.
                            value = when {
                                tourTime > trackTime -> firstTour

                                else -> firstTrack
                            }
                        }
                    })
                }
            }

            ooiData.register()
            this.ooiData = ooiData
            return ooiData
        }

    /**
     * Does nothing until latestOoi has been read, because ooiData is only created there.
     */
    fun refreshOoi() {
        ooiData?.refresh()
    }

    val tracker: OfflineMapsLiveData
        get() {
            if (trackerCache != null) {
                return trackerCache!!
            }

            val tracker = OfflineMapsLiveData.getInstance(getApplication())
            tracker.register()
            trackerCache = tracker
            return tracker
        }

    val banner: LiveData<ViewRangerBanner?>
        get() {
            if (bannerData != null) {
                return bannerData!!
            }

            val data = RangerBannerLiveData(getApplication())
            data.register()
            bannerData = data
            return data
        }

    /**
     * Does nothing until banner has been read, because bannerData is only created there.
     */
    fun refreshBanner() {
        bannerData?.refresh()
    }

    /**
     * Only sources whose getter was read are unregistered, so unread ones cost nothing here.
     */
    override fun onCleared() {
        super.onCleared()

        userData?.unregister()
        ooiData?.unregister()
        trackerCache?.unregister()
        bannerData?.unregister()
    }

    /**
     * Returns the first OOI of the list, or null when the list is null or empty.
     */
    private object FirstOoiMapper {

        fun toFirstOoi(list: List<OoiDetailed>?): OoiDetailed? {
            return if (list.isNullOrEmpty()) null else list[0]
        }
    }

    /**
     * Same rule as FirstOoiMapper: first element, or null for a null or empty list.
     */
    private object FirstTrackMapper {
        fun toFirstOoi(list: List<OoiDetailed>?): OoiDetailed? {
            return if (list.isNullOrEmpty()) null else list[0]
        }
    }

    /**
     * Inner so its listeners can set value on this LiveData from the outer scope.
     */
    inner class RangerBannerLiveData(
        application: Application
    ) : BroadcastLiveData<ViewRangerBanner?>(application) {

        override fun refresh() {
            oaxClient.communityX().incentives().viewRangerBanner()
                .async(BannerResultListener())
        }

        inner class BannerResultListener : ResultListener<CommunityResult<ViewRangerBanner?>?> {

            override fun onResult(viewRangerBanner: CommunityResult<ViewRangerBanner?>?) {
                val banner = viewRangerBanner?.data
                // A null banner or result also takes this path, publishing null without attempting
                // a login.
                if (banner?.buttonUrl.isNullOrEmpty()) {
                    value = banner

                    return
                }

                // A button url was given, so log in to append a token to it
                oaxClient.communityX().user().autoLogin().async(BannerLoginListener(banner))
            }

            /**
             * Carries the fetched banner into the login callback so it can be republished with or
             * without a token.
             */
            inner class BannerLoginListener(
                private val banner: ViewRangerBanner?

            ) : ResultListener<LoginResult?> {

                override fun onResult(loginResult: LoginResult?) {
                    var linkedBanner: ViewRangerBanner? = banner
                    // A failed or null login result publishes the banner unchanged, with its
                    // button URL lacking a token.
                    if (loginResult?.isSuccess == true) {
                        val relativeUrl = banner?.buttonUrl
                        val absoluteUrl = Uri.parse(relativeUrl)
                        // The token is appended as a query parameter, so a URL already holding a=1
                        // ends with a=1 followed by token=<session token>.
                        val buttonUrlWithToken = absoluteUrl.buildUpon()
                            .appendQueryParameter("token", loginResult.session?.token)
                            .build()
                            .toString()

                        // The builder copy replaces only the button URL, keeping the banner's
                        // other fields.
                        linkedBanner = banner?.newBuilder()?.buttonUrl(buttonUrlWithToken)?.build()
                    }

                    value = linkedBanner
                }
            }
        }
    }
}
