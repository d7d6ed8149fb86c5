/* share.* and media.saveImage through the registry. */
package com.veldanor.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareMediaTest {
  private val h = BridgeHarness()

  @After fun close() = h.close()

  @Test fun systemShareStartsTheChooser() {
    // share.system resolves with completed true, and the chooser is then looked for among the
    // activities the app started.
    assertEquals(mapOf("completed" to true), h.call("share.system", mapOf("title" to "T", "url" to "https://x.example/m/1")))
    var chooser: Intent? = null
    h.waitUntil { shadowOf(h.app).nextStartedActivity?.also { chooser = it } != null }
    assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
    val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    // The shared text is the title, a newline and the URL.
    assertEquals("T\nhttps://x.example/m/1", send.getStringExtra(Intent.EXTRA_TEXT))
    // An ftp URL gives E_INTERNAL.
    assertEquals("E_INTERNAL", h.call("share.system", mapOf("title" to "T", "url" to "ftp://x.example")))
  }

  @Test fun wechatShareNeedsTheAppAndAnAppId() {
    val params = mapOf("scene" to "session", "url" to "https://x.example", "title" to "T", "desc" to "D", "thumbUrl" to "https://x.example/t.png")
    // Without com.tencent.mm installed the call gives E_NOT_INSTALLED, and with it installed the
    // call gives E_UNSUPPORTED. An unknown scene such as moments gives E_INTERNAL.
    assertEquals("E_NOT_INSTALLED", h.call("share.wechat", params))
    shadowOf(h.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
    assertEquals("E_UNSUPPORTED", h.call("share.wechat", params))
    assertEquals("E_INTERNAL", h.call("share.wechat", params + ("scene" to "moments")))
  }

  @Test fun saveImageDownloadsIntoMediaStore() {
    // The image bytes are served by the test server and later compared byte for byte with what the
    // resolver receives.
    val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 1, 2, 3)
    val url = h.server.publishFile("/files/img/a.png", png)
    val written = ByteArrayOutputStream()
    val resolver = shadowOf(h.app.contentResolver)
    // The resolver's output stream for row 1 under EXTERNAL_CONTENT_URI is captured, so the saved
    // image is expected to land as the first inserted row.
    resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)

    assertNull(h.call("media.saveImage", mapOf("url" to url)))
    assertArrayEquals(png, written.toByteArray())
    // single() requires exactly one insert, and that row must carry image/png and a .png display
    // name.
    val values = resolver.insertStatements.single().contentValues
    assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
    assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"))
    // A URL the server does not publish gives E_NETWORK.
    assertEquals("E_NETWORK", h.call("media.saveImage", mapOf("url" to url + "-missing")))
  }
}
