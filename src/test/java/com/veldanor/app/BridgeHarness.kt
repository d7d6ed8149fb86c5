/*
 * Test helper: a bridge registry on the loopback API server stand-in, calls dispatched by name as
 * the page makes them, and waits that run the main looper meanwhile.
 */
package com.veldanor.app

import android.os.Looper
import com.veldanor.app.bridge.AndroidBridgeRegistry
import com.veldanor.app.bridge.BridgeCallSupport
import com.veldanor.stubs.AndroidKeyStoreProvider
import com.veldanor.stubs.ApiServer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BridgeHarness : AutoCloseable {
  val app = RuntimeEnvironment.getApplication()
  val server = ApiServer().start().trustInstalledCa()
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val registry: AndroidBridgeRegistry

  init {
    AndroidKeyStoreProvider.install()
    registry = AndroidBridgeRegistry(
      app, "1.0.37", 137, "official",
      updateManifestUrl = server.updateManifestUrl,
      apiBaseUrl = server.baseUrl,
      pagesBaseUrl = server.baseUrl,
      otaRootPublicKey = server.rootPublicKey,
      eventSink = { name, data -> events += name to data },
    )
  }

  /** A reply port that keeps the outcome: the value, or the rejection's code. */
  class Call : BridgeCallSupport.BridgeReplyPort {
    @Volatile var done = false
    @Volatile var value: Any? = null
    @Volatile var error: String? = null

    override fun resolve(value: Any?) { this.value = value; done = true }
    override fun reject(reason: String) { error = reason.substringBefore(':'); done = true }
  }

  fun start(name: String, params: Any? = null) = Call().also { registry.dispatch(name, params, it) }

  /** Dispatches and waits for the answer; a rejection comes back as its code. */
  fun call(name: String, params: Any? = null): Any? = start(name, params).let { await(it) }

  fun await(call: Call): Any? {
    waitUntil { call.done }
    return call.error ?: call.value
  }

  fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      shadowOf(Looper.getMainLooper()).idle()
      if (System.currentTimeMillis() > deadline) fail("timed out")
      Thread.sleep(5)
    }
  }

  fun consent() = call("consent.accept", mapOf("version" to "1"))

  override fun close() {
    registry.shutdown()
    server.close()
  }
}
