package com.zendelix.showcase

import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.mapbox.geojson.LineString
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.LineString as ApiLineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.standin.StandInServer
import com.zendelix.standin.mapbox.MapboxRenderer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

// What the tests of the running app share: the start against the stand-ins, waits with a time limit, the texts shown.

/**
 * Readies a test of the running app: the app's singletons made anew ([AppSingletons]), the SDK's configuration read
 * again from the manifest (a test before may have pointed it elsewhere), the stand-in server and the Mapbox stand-in;
 * [online]: [goOnline].
 */
fun startStandIns(online: Boolean = false) {
    AppSingletons.reset()
    OA.sharedConfiguration = null
    StandInServer.start()
    MapboxRenderer.install()
    if (online) goOnline()
}

/** The device has the internet (Robolectric's default network has no capabilities). */
fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

/** A tour's path planned from [a] to [b], as the planner keeps it: a routed segment from each point to the next. */
fun plannedPath(a: ApiLocation, b: ApiLocation): TourPath {
    val segment = { points: List<ApiLocation> -> Segment.builder().from(ApiLineString.builder().coordinates(points).build())
        .meta(Segment.Meta.builder().inputType(InputType.ROUTING).point(points.first()).build()).build() }
    return TourPath.builder().segments(listOf(segment(listOf(a, b)), segment(listOf(b)))).build()
}

/** Starts MainActivity (with [intent] when given) and runs what its start posted. */
fun startApp(intent: Intent? = null): MainActivity =
    (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
        .setup().get().also { idle() }

/** The user signs in through the SDK, and the app stores their profile (Robolectric runs no sync manager). */
fun signIn(email: String, password: String) {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(OAX(app).communityX().user().login(email, password).sync()!!.isSuccess)
    RepositoryManager.instance(app).userProfile.sync(SyncTrigger.USER, false)
}

/** A finger's tap on [view], [x] and [y] pixels from its corner (its middle unless given), sent through its window. */
fun tap(view: View, x: Float = view.width / 2f, y: Float = view.height / 2f) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50L * action, action, at[0] + x, at[1] + y, 0))
    }
}

/** Runs what the main looper holds now. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main looper until [done] holds, [millis] at most (the answers come from the stand-in on other threads);
 * each round lets [tick] ms of the looper's clock pass (0: runs only what is due now) and then runs [each].
 * Returns whether [done] holds.
 */
fun idleUntil(millis: Long = 30_000, tick: Long = 0, each: () -> Unit = {}, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (true) {
        if (tick > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick)) else idle()
        each()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** Observes the value until [done] holds for it ([idleUntil]'s time limit) and returns it. */
fun <T> LiveData<T>.await(done: (T?) -> Boolean = { it != null }): T? {
    val observer = Observer<T> {}
    observeForever(observer)
    idleUntil { done(value) }
    removeObserver(observer)
    return value
}

/** The app's map, once its view has one. */
fun shownMap(activity: Activity): MapboxMap {
    var map: MapboxMap? = null
    idleUntil(tick = 300) { views(activity.window.decorView).filterIsInstance<MapView>().firstOrNull()?.getMapAsync { map = it }; map != null }
    return map!!
}

/** The features the map shows over its whole view (the stand-in draws nothing: this is what it would draw). */
fun MapboxMap.shownFeatures(): List<Feature> = queryRenderedFeatures(RectF(0f, 0f, width, height))

/** The lines among [shownFeatures]. */
fun MapboxMap.shownLines(): List<LineString> = shownFeatures().mapNotNull { it.geometry() as? LineString }

/** [view] and every view inside it. */
fun views(view: View?): List<View> =
    listOfNotNull(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** The texts of the text views in [view], hidden ones too. */
fun texts(view: View?): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Runs [block] with a key store by the name "AndroidKeyStore", which holds its AES keys in memory: Robolectric has none, so the
 * SDK's encrypted preferences (where the stored password is) do not open and a password given to store is dropped.
 */
fun withAndroidKeyStore(block: () -> Unit) {
    Security.addProvider(MemoryKeyStore())
    try {
        block()
    } finally {
        Security.removeProvider("AndroidKeyStore")
    }
}

private class MemoryKeyStore : Provider("AndroidKeyStore", "1", "AES keys in memory") {
    private val aesKeys = HashMap<String, Key>()

    init {
        putService(service("KeyStore", "AndroidKeyStore") { Store() })
        putService(service("KeyGenerator", "AES") { Generator() })
    }

    private fun service(type: String, name: String, make: () -> Any) =
        object : Service(this, type, name, MemoryKeyStore::class.java.name, null, null) { override fun newInstance(parameter: Any?) = make() }

    inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = aesKeys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { aesKeys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { aesKeys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(aesKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in aesKeys
        override fun engineSize() = aesKeys.size
        override fun engineIsKeyEntry(alias: String) = alias in aesKeys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    inner class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { aesKeys[alias] = it }
    }
}
