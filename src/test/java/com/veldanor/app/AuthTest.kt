/* consent.accept and the auth.* calls through the registry, on the API server stand-in. */
package com.veldanor.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
  private val h = BridgeHarness()
  /**
   * A getter, so each read goes to the registry's current store.
   */
  private val store get() = h.registry.credentialStore

  @After fun close() = h.close()

  @Test fun consentAcceptRecordsVersionAndMakesDeviceId() {
    assertEquals("", h.registry.consentManager.deviceIdIfConsented())
    // A blank version is rejected.
    assertEquals("E_INTERNAL", h.call("consent.accept", mapOf("version" to " ")))
    // A successful consent resolves with null.
    assertNull(h.consent())
    assertTrue(h.registry.consentManager.isConsented())
    // Consent creates a 36-character device ID.
    assertEquals(36, h.registry.consentManager.deviceIdIfConsented().length)
  }

  @Test fun saveStoresSessionAndClearDropsItWithLiveUpdates() {
    // expiresAt sent as a double comes back as a Long; the snapshot holds no refresh token.
    assertNull(h.call("auth.save", mapOf("accessToken" to "a1", "refreshToken" to "r1", "expiresAt" to 1.7e12)))
    assertEquals(mapOf("accessToken" to "a1", "expiresAt" to 1_700_000_000_000L), store.readAccessSnapshot())
    // A live update is started so that clearing can be seen ending it.
    h.call("liveActivity.start", mapOf("matchId" to "m1", "attrs" to emptyMap<String, Any>(), "state" to emptyMap<String, Any>()))

    assertEquals("E_INTERNAL", h.call("auth.clear", emptyMap<String, Any>()))
    assertNull(h.call("auth.clear"))
    assertNull(store.readAccessSnapshot())
    // Clearing the session also ends active live updates.
    assertEquals(emptyList<Any>(), h.registry.liveUpdateManager.listActive())
    // Saving without expiresAt is rejected.
    assertEquals("E_INTERNAL", h.call("auth.save", mapOf("accessToken" to "a1", "refreshToken" to "r1")))
  }

  @Test fun refreshRotatesTheStoredCredentials() {
    val issued = h.server.issueSession("device-1")
    // The session is saved straight through authClient, not through the bridge.
    h.registry.authClient.saveSession(issued.getString("accessToken"), issued.getString("refreshToken"), issued.getLong("expiresAt"))

    val snapshot = h.call("auth.refresh") as Map<*, *>
    val access = snapshot["accessToken"] as String
    assertNotEquals(issued.getString("accessToken"), access)
    assertTrue(h.server.isAccessTokenLive(access))
    // Both tokens are replaced by the refresh.
    assertNotEquals(issued.getString("refreshToken"), store.readRefreshCredential())
    // The X-Client header joins the version, build and channel that BridgeHarness gave the
    // registry.
    assertEquals("android/1.0.37/137/official", h.server.requests.last().headers["X-Client"])
    assertEquals("E_INTERNAL", h.call("auth.refresh", emptyMap<String, Any>()))
  }

  @Test fun refusedRefreshClearsTheSession() {
    h.registry.authClient.saveSession("a1", "rt-spent", 1L)
    // The server refuses this refresh token, so the call fails as revoked and the stored session
    // is dropped; a second call still fails with nothing stored.
    assertEquals("E_AUTH_REVOKED", h.call("auth.refresh"))
    assertNull(store.readAccessSnapshot())
    assertEquals("E_AUTH_REVOKED", h.call("auth.refresh"))
  }

  @Test fun oneTapSignsInWithTheConsentedDevice() {
    // One-tap sign-in needs consent first.
    assertEquals("E_PERMISSION_DENIED", h.call("auth.oneTap"))
    h.consent()
    val snapshot = h.call("auth.oneTap") as Map<*, *>
    assertTrue(h.server.isAccessTokenLive(snapshot["accessToken"] as String))
    // The returned snapshot is the one stored.
    assertEquals(snapshot, store.readAccessSnapshot())
    // The sign-in request carries the consented device ID.
    assertEquals(h.registry.consentManager.deviceIdIfConsented(), h.server.requests.last().headers["X-Device-Id"])
  }
}
