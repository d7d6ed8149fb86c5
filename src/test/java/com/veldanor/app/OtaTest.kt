/*
 * Drives over-the-air updates first through the bridge and then through the state machine
 * directly. ota.check fetches the package the test server publishes, verifies its signature and
 * records it as pendingBuild, and selectOnLaunch then picks what a launch runs. A newly staged
 * build runs as a trial: confirmTrialSuccess makes it current. A trial launched again without
 * confirmation is rolled back to the current build and reported to the server as a client error.
 * ota.check is refused until the harness gives consent.
 */
package com.veldanor.app

import com.melritec.nsh.NshPackage
import com.melritec.nsh.NshTrustTest
import com.veldanor.app.ota.OtaSlotEngine.SlotKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ota.status and ota.check on the API stand-in, then the next launches' trial, confirmation and rollback. */
@RunWith(RobolectricTestRunner::class)
class OtaTest {
  private val bridge = BridgeHarness()
  private val ota get() = bridge.registry.otaStateMachine

  @After
  fun tearDown() = bridge.close()

  /**
   * Builds a container for the app's package name and the given build number. It is signed with
   * the server's keys unless another key pair is passed, which is how the refusal test gets a
   * foreign signature.
   */
  private fun container(build: Int, keys: java.security.KeyPair = bridge.server.signingKeys) =
    NshTrustTest.container(keys, bridge.app.packageName, build, "app $build".toByteArray())

  @Test
  fun checkStagesASignedPackageThatTheNextLaunchTries() {
    // Before consent, check answers E_PERMISSION_DENIED rather than fetching anything.
    assertEquals("E_PERMISSION_DENIED", bridge.call("ota.check"))
    bridge.consent()
    bridge.server.publishOta(138, container(138))
    assertEquals(mapOf("pendingBuild" to 138), bridge.call("ota.check"))
    assertEquals(138, (bridge.call("ota.status") as Map<*, *>)["pendingBuild"])
    val launch = ota.selectOnLaunch()
    assertTrue(launch.isTrial)
    assertEquals(138, (ota.openVerifiedPackage(launch.packageFile) as NshPackage).build)
  }

  @Test
  fun aPlainPackageIsVerifiedByItsSidecarSignature() {
    bridge.consent()
    // sidecarOnly publishes unsigned bytes with a separate signature, and check still stages build
    // 139 from them.
    bridge.server.publishOta(139, "plain package".toByteArray(), sidecarOnly = true)
    assertEquals(mapOf("pendingBuild" to 139), bridge.call("ota.check"))
  }

  @Test
  fun aContainerSignedByAnotherKeyIsRefused() {
    bridge.consent()
    bridge.server.publishOta(138, container(138, NshTrustTest.keys()))
    // A container signed by freshly made keys fails with E_INTERNAL and leaves pendingBuild unset
    // in the status map.
    assertEquals("E_INTERNAL", bridge.call("ota.check"))
    assertFalse((bridge.call("ota.status") as Map<*, *>).containsKey("pendingBuild"))
  }

  @Test
  fun aConfirmedTrialBecomesCurrentAndAnUnconfirmedOneRollsBack() {
    bridge.consent()
    bridge.server.publishOta(138, container(138))
    bridge.call("ota.check")
    // The first launch after check runs the staged 138; confirming it makes 138 the build a later
    // rollback falls back to.
    assertEquals(138, ota.selectOnLaunch().runningBuild)
    assertTrue(ota.confirmTrialSuccess())
    bridge.server.publishOta(139, container(139))
    assertEquals(mapOf("pendingBuild" to 139), bridge.call("ota.check"))
    assertTrue(ota.selectOnLaunch().isTrial)
    // The trial of 139 never confirmed: the next launch revokes it, runs 138 and reports why.
    val next = ota.selectOnLaunch()
    assertEquals(SlotKind.CURRENT, next.slotKind)
    assertEquals(138, next.runningBuild)
    assertEquals(139, next.rolledBackBuild)
    bridge.waitUntil { bridge.server.clientErrors.isNotEmpty() }
    assertTrue(bridge.server.clientErrors[0].getString("message").contains("build=139"))
  }
}
