/*
 * Checks that OA reads its configuration from the application's manifest meta-data and shares it
 * with later instances. It also checks that credentials and a named server come from the manifest,
 * that a registered mock provider replaces a module, and that OA refuses to start without a
 * project id. Meta-data is changed in place through Robolectric's package manager.
 */
package com.zendelix.sdk

import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK is configured from the manifest's meta-data, as the app starts it.
 */
@RunWith(RobolectricTestRunner::class)
class SdkConfigurationTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The shared configuration is static and would otherwise carry over from an earlier test
        // or a changed manifest.
        OA.sharedConfiguration = null
    }

    @Test
    fun theSdkIsConfiguredFromTheManifest() {
        val oa = OA(context)

        val configuration = oa.configuration
        assertEquals("hohetauern", configuration.projectId)
        assertEquals("standin-api-key", configuration.apiKey)
        assertEquals("localhost:8443", configuration.apiServer.value)
        // A host and port, rather than a named server, counts as other.
        assertTrue(configuration.apiServer.isOther)
        assertNull(configuration.credentials)
        // the configuration read once is shared by every later SDK instance
        assertSame(configuration, OA(context).configuration)
    }

    @Test
    fun credentialsAndNamedServersComeFromTheManifestToo() {
        val metaData = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData
        metaData.putString("com.zendelix.sdk.apiServer", "Approval")
        metaData.putString("com.zendelix.sdk.username", "user")
        metaData.putString("com.zendelix.sdk.password", "secret")

        // Read through ManifestReader directly, so the shared configuration plays no part.
        val configuration = ManifestReader.getConfiguration(context)!!
        assertTrue(configuration.apiServer.isApproval)
        assertEquals("Basic dXNlcjpzZWNyZXQ=", configuration.credentials)
    }

    @Test
    fun aRegisteredMockReplacesItsModule() {
        // A dynamic proxy whose every method returns null; only its identity is checked.
        val mock = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CategoryModule::class.java)) { _, _, _ -> null } as CategoryModule
        val configuration = ManifestReader.getConfiguration(context)!!.newBuilder()
            .registerMockProvider(CategoryModule::class.java) { mock }
            .build()

        assertSame(mock, OA(context, configuration).category())
        // Once unregistered, category() gives a module other than the mock.
        assertNotSame(mock, OA(context, configuration.newBuilder().unregisterMockProvider(CategoryModule::class.java).build()).category())
    }

    @Test(expected = IllegalArgumentException::class)
    fun withoutProjectIdThereIsNoSdk() {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData
            .remove("com.zendelix.sdk.projectId")
        // The entry is removed from the live meta-data before OA reads it. setUp cleared the
        // shared configuration, so the manifest is read anew.
        OA(context)
    }
}
