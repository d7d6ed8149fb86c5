/*
 * Launches MainActivity with a link, waits for it to load, and checks what reached the shadowed
 * engine and the events that incoming intents produce, in order. ShadowNative keeps static
 * records, so it is reset first.
 */
package com.veldanor.host

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.melritec.nsh.ShadowNative
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start and the incoming intents, through MainActivity as a device delivers them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchLoadsAndIncomingIntentsBecomeEvents() {
    ShadowNative.reset()
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sample-site.example/m/1"))
    val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
    // Loading is polled by idling the main looper in 5 ms steps until loaded is set, for at most
    // ten seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (controller.get().loaded == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    assertEquals(true, controller.get().loaded)
    // The bundled app, the capabilities and the bootstrap parameters reached the engine.
    assertTrue(ShadowNative.bundle.containsKey("manifest.json"))
    assertTrue(ShadowNative.capabilities.contains("\"host\""))
    assertTrue(ShadowNative.params.contains("\"consented\""))
    // A url extra with a pushId becomes push.opened. The qxz pay link becomes pay.returned and
    // then deeplink.open. A link to another host adds no event, as the expected list shows.
    controller.newIntent(Intent().putExtra("url", "https://sample-site.example/n/2").putExtra("pushId", "p1"))
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("qxz://pay/return?orderNo=A1")))
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x")))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(
      listOf(
        "deeplink.open {\"url\":\"https:\\/\\/www.sample-site.example\\/m\\/1\"}",
        "push.opened {\"url\":\"https:\\/\\/sample-site.example\\/n\\/2\",\"pushId\":\"p1\"}",
        "pay.returned {\"orderNo\":\"A1\"}",
        "deeplink.open {\"url\":\"qxz:\\/\\/pay\\/return?orderNo=A1\"}",
      ),
      ShadowNative.sent,
    )
    controller.pause().stop().destroy()
  }
}
