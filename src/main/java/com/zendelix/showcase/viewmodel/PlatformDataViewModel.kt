/*
 * Serves four platform-data lists (poles, mountings, footings and reachabilities), each through
 * its own lazily built BroadcastLiveData. The first getter call builds an instance whose refresh()
 * loads the list via oaxClient, registers it and caches it. Later calls return the cached
 * instance, with no key to compare. clearCache unregisters and drops all four so the next calls
 * build fresh instances, while onCleared only unregisters them.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.livedata.BroadcastLiveData

class PlatformDataViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each field stays null until its getter first runs, and becomes null again after clearCache.
     */
    private var polesLiveData: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var mountingsLiveData: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var footingsLiveData: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var reachabilitiesLiveData: BroadcastLiveData<List<PlatformDataObject>>? = null

    fun getPoles(): LiveData<List<PlatformDataObject>> {
        // A cached instance is returned as is, so repeated calls return the same object.
        polesLiveData?.let {
            return it
        }

        return object : BroadcastLiveData<List<PlatformDataObject>>(getApplication()) {
            override fun refresh() {
                oaxClient.platformData().loadPoles().async(object : ResultListener<List<PlatformDataObject>> {
                    override fun onResult(platformDataObjects: List<PlatformDataObject>?) {
                        // A null result is set as the value unchanged, so observers may see null.
                        value = platformDataObjects
                    }
                })
            }
        }.also {
            // There is no previous instance to unregister, since this branch runs only while the
            // field is null.
            it.register()
            polesLiveData = it
        }
    }

    /**
     * Same pattern as getPoles, loading mountings instead.
     */
    fun getMountings(): LiveData<List<PlatformDataObject>> {
        mountingsLiveData?.let {
            return it
        }

        return object : BroadcastLiveData<List<PlatformDataObject>>(getApplication()) {
            override fun refresh() {
                oaxClient.platformData().loadMountings().async(object : ResultListener<List<PlatformDataObject>> {
                    override fun onResult(platformDataObjects: List<PlatformDataObject>?) {
                        value = platformDataObjects
                    }
                })
            }
        }.also {
            it.register()
            mountingsLiveData = it
        }
    }

    /**
     * Same pattern as getPoles, loading footings instead.
     */
    fun getFootings(): LiveData<List<PlatformDataObject>> {
        footingsLiveData?.let {
            return it
        }

        return object : BroadcastLiveData<List<PlatformDataObject>>(getApplication()) {
            override fun refresh() {
                oaxClient.platformData().loadFootings().async(object : ResultListener<List<PlatformDataObject>> {
                    override fun onResult(platformDataObjects: List<PlatformDataObject>?) {
                        value = platformDataObjects
                    }
                })
            }
        }.also {
            it.register()
            footingsLiveData = it
        }
    }

    /**
     * Same pattern as getPoles, loading reachabilities instead.
     */
    fun getReachabilities(): LiveData<List<PlatformDataObject>> {
        reachabilitiesLiveData?.let {
            return it
        }

        return object : BroadcastLiveData<List<PlatformDataObject>>(getApplication()) {
            override fun refresh() {
                oaxClient.platformData().loadReachabilities().async(object : ResultListener<List<PlatformDataObject>> {
                    override fun onResult(platformDataObjects: List<PlatformDataObject>?) {
                        value = platformDataObjects
                    }
                })
            }
        }.also {
            it.register()
            reachabilitiesLiveData = it
        }
    }

    /**
     * Drops the cached references so the next getter call builds a new LiveData and loads again.
     * Instances dropped here are unregistered first.
     */
    fun clearCache() {
        polesLiveData?.unregister()
        mountingsLiveData?.unregister()
        footingsLiveData?.unregister()
        reachabilitiesLiveData?.unregister()
        // Nulling after unregistering lets a later onCleared skip these through its safe calls.
        polesLiveData = null
        mountingsLiveData = null
        footingsLiveData = null
        reachabilitiesLiveData = null
    }

    override fun onCleared() {
        super.onCleared()

        // A field nulled by an earlier clearCache is skipped by the safe call; the others are
        // unregistered but stay referenced.
        polesLiveData?.unregister()
        mountingsLiveData?.unregister()
        footingsLiveData?.unregister()
        reachabilitiesLiveData?.unregister()
    }

}
