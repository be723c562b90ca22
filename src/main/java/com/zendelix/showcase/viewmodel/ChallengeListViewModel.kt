/*
 * Lazily builds and caches two observable sources: the challenges list, read through the
 * repository manager, and the challenges project page, read through oaxClient. Each has a normal
 * and a forced-update load path. Each getter creates its source on the first call, registers it
 * and returns that same instance afterwards, while onCleared unregisters whichever sources exist.
 * reload and forceReload pass through to the sources' refresh and forceRefresh, and skip any
 * source whose getter has not yet been called. Every load delivers its result asynchronously
 * through setValue, so a null result is passed on as null.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * View model for the challenges list and the challenges project page.
 */
class ChallengeListViewModel(application: Application) : AndroidViewModel(application) {

    private var challenges: BroadcastLiveData<List<OoiDetailed>>? = null

    fun getChallenges(): LiveData<List<OoiDetailed>> {
        // The null check keeps the getter idempotent: later calls return the cached instance
        // without building or registering a second one.
        if (challenges == null) {
            // The list and the page source are built with the same five intent filters: the two
            // sync-manager reset actions and the challenge repository create, update and delete
            // filters.
            challenges = object : BroadcastLiveData<List<OoiDetailed>>(
                getApplication<Application>(),
                *arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
                )
            ) {
                // Differs from refresh only in the CachingOptions with Policy.UPDATE; a fresh
                // default query is built on every call.
                override fun forceRefresh() {
                    // Load the list from the repository with the UPDATE caching policy
                    val repositoryManager = RepositoryManager.instance(this@ChallengeListViewModel.getApplication<Application>())
                    val query = ChallengesRepositoryQuery.builder().build()
                    // The safe call means that if loadChallenges returns null, no load runs and
                    // the current value stays unchanged.
                    repositoryManager.getChallenges().loadChallenges(
                            query, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                            ?.async(object : ResultListener<List<Challenge>?> {
                                // A List<Challenge> can be stored in the List<OoiDetailed>
                                // LiveData because Kotlin's List is covariant, which requires
                                // Challenge to be a subtype of OoiDetailed.
                                override fun onResult(result: List<Challenge>?) {
                                    setValue(result)
                                }
                            })
                }

                override fun refresh() {
                    // Load the list from the repository with the default caching
                    val repositoryManager = RepositoryManager.instance(this@ChallengeListViewModel.getApplication<Application>())
                    val query = ChallengesRepositoryQuery.builder().build()
                    repositoryManager.getChallenges().loadChallenges(query)
                            ?.async(object : ResultListener<List<Challenge>?> {
                                override fun onResult(result: List<Challenge>?) {
                                    setValue(result)
                                }
                            })
                }
            }
            // register runs once per instance, right after it is created; repeat getter calls skip
            // this branch.
            challenges!!.register()
        }

        return challenges!!
    }

    private var challengesPage: BroadcastLiveData<ProjectPage>? = null

    fun getChallengesPage(): LiveData<ProjectPage> {
        if (challengesPage == null) {
            challengesPage = object : BroadcastLiveData<ProjectPage>(
                getApplication<Application>(),
                *arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
                )
            ) {
                // Unlike the list source, loadPage's return value is used without a null check
                // before async is called.
                override fun forceRefresh() {
                    // Load the page with the UPDATE caching policy
                    oaxClient.project().loadPage(ProjectPage.Type.CHALLENGES_PAGE,
                            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                    ).async(object : ResultListener<ProjectPage?> {
                        override fun onResult(result: ProjectPage?) {
                            setValue(result)
                        }
                    })
                }

                override fun refresh() {
                    // Load the page with the default caching
                    oaxClient.project().loadPage(ProjectPage.Type.CHALLENGES_PAGE
                    ).async(object : ResultListener<ProjectPage?> {
                        override fun onResult(result: ProjectPage?) {
                            setValue(result)
                        }
                    })
                }
            }
            challengesPage!!.register()
        }

        return challengesPage!!
    }

    /**
     * Only sources that were actually created are unregistered; the fields are not reset to null.
     */
    override fun onCleared() {
        super.onCleared()
        challenges?.unregister()
        challengesPage?.unregister()
    }

    /**
     * Forwards the 'reload' call to the LiveData objects, if existing.
     */
    fun reload() {
        // Because of the safe calls, reload before getChallenges or getChallengesPage has no
        // effect on that source.
        challenges?.refresh()
        challengesPage?.refresh()
    }

    /**
     * Forwards the 'forceReload' call to the LiveData objects, if existing.
     */
    fun forceReload() {
        challenges?.forceRefresh()
        challengesPage?.forceRefresh()
    }
}
