/*
 * Runs NshHost with an OTA root key set in the application metadata and checks which package it
 * hands to the engine: a staged container signed by that root runs, one signed by another key
 * falls back to the bundled app, and a runtime error in a staged package loads the next slot. Host
 * calls answer through callbacks on the main thread, so await pumps the main looper until one
 * answers.
 */
package com.melritec.nsh

import android.os.Bundle
import android.os.Looper
import com.veldanor.app.ota.OtaSlotEngine
import com.veldanor.app.ota.OtaSlotStateMachine
import com.veldanor.host.NshHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** NshHost driving the NshView host side against the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class NshHostTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test gets a fresh root key pair.
     */
    private val root = NshTrustTest.keys()
    private lateinit var host: NshHost

    @Before
    fun setUp() {
        ShadowNative.reset()
        // The configured OTA root: the manifest's key wins over the built-in one.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("QXZ_OTA_ROOT_PUBLIC_KEY", NshTrustTest.root(root)) }
        host = NshHost(app)
    }

    @After
    fun tearDown() = host.shutdown()

    /** Runs load and the main thread until it reports. */
    private fun launch(): Boolean = await { host.load(null, it) }

    /** Starts a host call that reports once, then runs the main thread until it has. */
    private fun await(start: ((Boolean) -> Unit) -> Unit): Boolean {
        var result: Boolean? = null
        start { result = it }
        // Polls up to 500 times, idling the looper then sleeping 10 ms, so a call gets about five
        // seconds of wall time before the error; the return inside let leaves await itself.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            result?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("load did not finish")
    }

    /** Puts a container signed by keys in the next OTA slot, as a finished download does. */
    private fun stage(keys: java.security.KeyPair) {
        val bytes = NshTrustTest.container(keys, app.packageName, 138, "app".toByteArray())
        // The state machine's engine field is private, so reflection reaches it to stage the
        // container as a download would; 138 matches the build written into the container.
        val field = OtaSlotStateMachine::class.java.getDeclaredField("engine").apply { isAccessible = true }
        (field.get(host.registry.otaStateMachine) as OtaSlotEngine)
            .stageNextPackage(bytes, 138, OtaSlotEngine.sha256Hex(bytes), 1)
    }

    @Test
    fun packageSignedByTheRootRuns() {
        stage(root)
        assertTrue(launch())
        assertEquals(app.packageName, ShadowNative.appId)
        assertEquals(138, ShadowNative.build)
        assertTrue(ShadowNative.bundle.isEmpty())
    }

    @Test
    fun aTrialThatRunsTenSecondsIsConfirmedForTheNextLaunch() {
        stage(root)
        assertTrue(launch())
        // Real time passes here, half a second beyond the ten-second trial.
        Thread.sleep(10_500)
        assertEquals(OtaSlotEngine.SlotKind.CURRENT, host.registry.otaStateMachine.selectOnLaunch().slotKind)
    }

    @Test
    fun runtimeErrorRevokesTheRunningPackageAndLoadsTheNextSlot() {
        stage(root)
        assertTrue(launch())
        assertTrue(await { host.onRuntimeError("crash", it) })
        assertTrue(ShadowNative.bundle.containsKey("manifest.json"))
        // Build 137 is what ota.status reports as the bundled build in engineBridgeCallIsAnswered.
        assertEquals(137, host.registry.otaStateMachine.status()["runningBuild"])
    }

    @Test
    fun packageSignedByAnotherKeyFallsBackToBundled() {
        stage(NshTrustTest.keys())
        assertTrue(launch())
        assertNull(ShadowNative.appId)
        assertTrue(ShadowNative.bundle.containsKey("main.js"))
    }

    @Test
    fun engineBridgeCallIsAnswered() {
        launch()
        // Call id 5 comes back as the first word of the reply line.
        ShadowNative.view.hostCall(5, "ota.status", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowNative.replies.size)
        assertTrue(ShadowNative.replies[0], ShadowNative.replies[0].startsWith("5 resolve {\"bundledBuild\":137"))
    }
}
