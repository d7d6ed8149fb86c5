/* push.* through the registry, on the Getui stand-in. */
package com.veldanor.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.igexin.sdk.PushManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val h = BridgeHarness()

  @After fun close() = h.close()

  @Test fun permissionReadsTheState() {
    // With POST_NOTIFICATIONS neither granted nor asked for, permission reads default, and after a
    // grant it reads granted. Params, even an empty map, give E_INTERNAL.
    assertEquals("default", h.call("push.permission"))
    shadowOf(h.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals("granted", h.call("push.permission"))
    assertEquals("E_INTERNAL", h.call("push.permission", emptyMap<String, Any>()))
  }

  @Test fun requestAnswersWithTheActivitysPermissionResult() {
    // Without consent, request is refused before any activity is involved.
    assertEquals("E_PERMISSION_DENIED", h.call("push.request"))
    h.consent()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    h.registry.attachActivity(activity)
    val call = h.start("push.request")
    h.waitUntil { shadowOf(activity).lastRequestedPermission != null }
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

    // The denied result is fed through the registry with the request code the activity recorded.
    // This resolves the pending call with denied, and permission then reads denied rather than
    // default.
    h.registry.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals("denied", h.await(call))
    assertEquals("denied", h.call("push.permission"))
  }

  @Test fun registerAnswersTheClientId() {
    h.consent()
    assertEquals("E_PERMISSION_DENIED", h.call("push.register"))
    shadowOf(h.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val token = PushManager.getInstance().getClientid(h.app)
    assertEquals(mapOf("provider" to "getui", "token" to token), h.call("push.register"))
  }
}
