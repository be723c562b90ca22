package com.zendelix.showcase

import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.framework.ArgLazy
import com.zendelix.location.HighAccuracyLocationLiveData
import com.zendelix.location.PowerAwareLocationLiveData
import com.zendelix.location.SteadyLocationLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer
import com.zendelix.showcase.content.audioguide.player.PlaybackQueue
import com.zendelix.showcase.livedata.CompassLiveData
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.livedata.UserMapLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.wear.WearManager
import org.robolectric.RuntimeEnvironment

/**
 * The app's process-wide singletons keep the Application they were first made with (its repositories, receivers and
 * stores), while Robolectric gives every test a new Application: a test of the running app starts with [reset].
 */
object AppSingletons {

    private val lazies: List<ArgLazy<*, *>> = listOf(
        UserProfileLiveData, UserMapLiveData, MapContentLiveData, OfflineMapsLiveData, BuddyBeaconManager,
        AudioGuideManager, AudioGuidePlayer, PlaybackQueue, CompassLiveData,
        PowerAwareLocationLiveData, HighAccuracyLocationLiveData, SteadyLocationLiveData
    )

    fun reset() {
        WearManager::class.java.field("instance").set(null, null)
        LocalBroadcastManager::class.java.field("mInstance").set(null, null)
        // the view models' factory, which hands every AndroidViewModel the Application it was made with
        ViewModelProvider.AndroidViewModelFactory::class.java.field("sInstance").set(null, null)
        for (lazy in lazies) {
            // an ArgLazy drops its creator after the one run: the singleton's constructor creates it again
            val constructor = lazy.javaClass.enclosingClass.declaredConstructors.single { it.parameterCount == 1 }
            constructor.isAccessible = true
            ArgLazy::class.java.field("value").set(lazy, null)
            ArgLazy::class.java.field("creator").set(lazy, { argument: Any -> constructor.newInstance(argument) })
        }
        // the earlier tests' databases stay open (else the open files add up until none can be opened): close them
        val dataDir = RuntimeEnvironment.getApplication().dataDir.path
        @Suppress("UNCHECKED_CAST")
        val open = SQLiteDatabase::class.java.getDeclaredMethod("getActiveDatabases").apply { isAccessible = true }
            .invoke(null) as List<SQLiteDatabase>
        open.filter { it.isOpen && !it.path.startsWith(dataDir) }.forEach { it.close() }
        // a task of the last test may still be running and ask for the repositories (with its Application, whose
        // manager the test would then get): this test's manager is made here at once, under the manager's own lock
        synchronized(RepositoryManager::class.java.field("sInstanceLock").get(null)) {
            RepositoryManager::class.java.field("unique").set(null, null)
            RepositoryManager.instance(RuntimeEnvironment.getApplication())
        }
    }

    private fun Class<*>.field(name: String) = getDeclaredField(name).apply { isAccessible = true }
}
