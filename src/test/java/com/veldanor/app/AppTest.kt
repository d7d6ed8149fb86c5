/* app.*, review.request and analytics.track through the registry, on the API server stand-in. */
package com.veldanor.app

import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Each test gets its own registry and server, shut down in close.
   */
  private val h = BridgeHarness()

  @After fun close() = h.close()

  private fun nextStarted(): Intent {
    var started: Intent? = null
    // nextStartedActivity removes the activity it returns, so each call consumes one start; the
    // loop runs the main looper until one appears.
    h.waitUntil { shadowOf(h.app).nextStartedActivity?.also { started = it } != null }
    return started!!
  }

  @Test fun updateWaitsForTheInstallPermissionThenInstallsOnResume() {
    val apk = "apk-138".toByteArray()
    h.server.publishApk(138, "1.0.38", apk)
    // Without install permission the update stops at permissionRequired and opens the
    // unknown-sources settings page.
    shadowOf(h.app.packageManager).setCanRequestPackageInstalls(false)
    val answer = h.call("app.update") as Map<*, *>
    assertEquals(listOf(true, 138, "1.0.38", "permissionRequired"), listOf(answer["hasUpdate"], answer["build"], answer["version"], answer["status"]))
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)

    h.registry.onHostResume()
    // A resume while permission is still missing starts nothing.
    assertNull(shadowOf(h.app).nextStartedActivity)
    shadowOf(h.app.packageManager).setCanRequestPackageInstalls(true)
    // Once permission is granted, the next resume starts the install.
    h.registry.onHostResume()
    val install = nextStarted()
    assertEquals("application/vnd.android.package-archive", install.type)
    // The intent's data resolves to the same APK type it declares.
    assertEquals(install.type, h.app.contentResolver.getType(install.data!!))
    // The downloaded bytes are saved under filesDir/updates/update.apk and match those published.
    assertArrayEquals(apk, File(h.app.filesDir, "updates/update.apk").readBytes())
    // The last event reports the install and its build.
    assertEquals("app.update" to mapOf("status" to "installing", "build" to 138), h.events.last())
    // An explicit empty params map is rejected, while a call with no params is accepted; the same
    // holds for the other calls below.
    assertEquals("E_INTERNAL", h.call("app.update", emptyMap<String, Any>()))
  }

  @Test fun updateRefusesAnApkThatDoesNotMatchTheManifest() {
    h.server.publishApk(138, "1.0.38", "apk-138".toByteArray())
    // The served APK no longer matches the published one, so the update is refused and no install
    // starts.
    h.server.publishFile("/files/releases/android/official/app-138.apk", "tampered".toByteArray())
    assertEquals("E_INTERNAL", h.call("app.update"))
    assertNull(shadowOf(h.app).nextStartedActivity)
  }

  @Test fun storeSettingsAndReviewOpenTheirPages() {
    assertNull(h.call("app.openStore"))
    assertEquals("market://details?id=com.veldanor.app", nextStarted().dataString)
    assertNull(h.call("app.openSettings"))
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
    assertNull(h.call("review.request"))
    assertEquals("market://details?id=com.veldanor.app", nextStarted().dataString)
    // A non-string url is rejected.
    assertEquals("E_INTERNAL", h.call("app.openStore", mapOf("url" to 5)))
    assertEquals("E_INTERNAL", h.call("app.openSettings", emptyMap<String, Any>()))
    assertEquals("E_INTERNAL", h.call("review.request", emptyMap<String, Any>()))
  }

  @Test fun trackedEventsAreFlushedOnStopAndKeptWhenRefused() {
    val event = mapOf("event" to "page_view", "props" to mapOf("page" to "home"))
    // Tracking is denied until consent is given.
    assertEquals("E_PERMISSION_DENIED", h.call("analytics.track", event))
    h.consent()
    assertNull(h.call("analytics.track", event))
    // An event without props is rejected.
    assertEquals("E_INTERNAL", h.call("analytics.track", mapOf("event" to "page_view")))

    // The first batch post is refused and its events kept; the second onHostStop sends them again.
    h.server.refuseAnalyticsBatches = 1
    h.registry.onHostStop()
    h.registry.onHostStop()
    h.waitUntil { h.server.analyticsEvents.isNotEmpty() }
    assertEquals("home", h.server.analyticsEvents.single().getJSONObject("props").getString("page"))
    val posts = h.server.requests.filter { it.url.encodedPath == "/v1/analytics/events" }
    // Two posts: the refused one and the one that delivered the single event.
    assertEquals(2, posts.size)
    val post = posts.last()
    // Posts carry the consented device ID.
    assertEquals(h.registry.consentManager.deviceIdIfConsented(), post.headers["X-Device-Id"])
  }
}
