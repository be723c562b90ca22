package com.zendelix.sdk

import android.os.Looper
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A local HTTPS server with the stand-in's certificate (which the tests trust), and an SDK pointed
 * at it with the configuration the manifest gives.
 */
internal fun startTlsServer(): MockWebServer {
    val password = "standin".toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("standin.keystore")).use { keyStore.load(it, password) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    return MockWebServer().apply {
        useHttps(tls.socketFactory, false)
        start(InetAddress.getByName("localhost"), 0)
    }
}

internal fun configurationFor(server: MockWebServer, builder: Configuration.Builder.() -> Unit = {}): Configuration {
    OA.sharedConfiguration = null
    return ManifestReader.getConfiguration(RuntimeEnvironment.getApplication())!!.newBuilder()
        .apiServer(Configuration.ApiServer.other("localhost:${server.port}"))
        .dataStore(MemoryDataStore("test"))
        .apply(builder)
        .build()
}

/**
 * Runs [request] with async() and returns what its listener got, idling the main looper on which
 * results are delivered.
 */
internal fun <T> awaitAsync(request: BaseRequest<T>): T? {
    var result: T? = null
    var delivered = false
    request.async { result = it; delivered = true }
    val end = System.currentTimeMillis() + 10_000
    while (!delivered && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("no result delivered", delivered)
    return result
}
