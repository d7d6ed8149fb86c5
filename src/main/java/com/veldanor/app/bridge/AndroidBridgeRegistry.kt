/*
 * Wires the app's native services to an NshView bridge. It builds each service once from the
 * shared application context, wraps the services in per-area handlers, and routes every named
 * bridge call to the handler that owns it. Incoming payloads are turned from org.json trees into
 * plain maps and lists before dispatch. Results are turned back into JSON and posted to the main
 * thread before they reach the view. Blocking work runs on a small shared IO pool, and the host is
 * expected to forward activity, resume, stop, permission and intent events here and to call
 * shutdown when it is done.
 */
package com.veldanor.app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.melritec.nsh.NshView
import com.veldanor.app.app.AppControlService
import com.veldanor.app.auth.AuthRefreshClient
import com.veldanor.app.auth.SecureCredentialStore
import com.veldanor.app.consent.ConsentManager
import com.veldanor.app.live.LiveUpdateManager
import com.veldanor.app.media.MediaSaveService
import com.veldanor.app.ota.OtaSlotStateMachine
import com.veldanor.app.pay.PaymentCoordinator
import com.veldanor.app.push.NotificationChannels
import com.veldanor.app.push.vendor.GetuiVendorAdapter
import com.veldanor.app.share.ShareCoordinator
import com.veldanor.host.bridge.BridgeCatalog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class AndroidBridgeRegistry(
  context: Context,
  val shellVersion: String,
  val shellBuild: Int,
  val channel: String,
  private val updateManifestUrl: String = "https://static.example/files/releases/android/official/latest.json",
  private val apiBaseUrl: String = "https://api.example",
  private val pagesBaseUrl: String = "https://static.example",
  private val otaRootPublicKey: String = "SDt0GGQMaXDLXXWzWZteS7L1NZSF5klu9YiYfqMr0JA=",
  private val eventSink: (String, Map<String, Any?>) -> Unit = { _, _ -> },
  private val demoMode: Boolean = false
) {
  // Only the application context is kept, so services built here never hold the Activity or other
  // Context that was passed in.
  private val appContext = context.applicationContext
  private val ioThreadIndex = AtomicInteger(1)
  // Shared pool for the handlers' blocking work. Its threads are daemon threads numbered from 1 by
  // ioThreadIndex, for example qxz-bridge-io-1 and qxz-bridge-io-2.
  private val ioThreadPool = ThreadPoolExecutor(
    2,
    4,
    30L,
    TimeUnit.SECONDS,
    LinkedBlockingQueue(),
    ThreadFactory { runnable ->
      Thread(runnable, "qxz-bridge-io-${ioThreadIndex.getAndIncrement()}").apply { isDaemon = true }
    }
  ).apply {
    // Lets even the two core threads exit after 30 seconds idle, so a quiet bridge keeps no
    // threads alive.
    allowCoreThreadTimeOut(true)
  }
  // Handlers receive this wrapper rather than the pool itself, so a submit after shutdown never
  // throws into the bridge call path.
  private val ioExecutor = Executor { task ->
    if (!ioThreadPool.isShutdown) {
      try {
        ioThreadPool.execute(task)
      } catch (_: RejectedExecutionException) {
        // 线程池关闭后提交的任务静默丢弃。
      }
    }
  }
  // One adapter instance is shared by ConsentManager and NotificationChannels.
  private val getuiVendorAdapter = GetuiVendorAdapter(appContext)
  val consentManager = ConsentManager(appContext, channel, shellVersion, getuiAdapter = getuiVendorAdapter)
  val credentialStore = SecureCredentialStore(appContext)
  val authClient = AuthRefreshClient(
    credentialStore = credentialStore,
    consentManager = consentManager,
    apiBaseUrl = apiBaseUrl,
    shellVersion = shellVersion,
    shellBuild = shellBuild,
    channel = channel
  )
  val appControlService = AppControlService(
    context = appContext,
    channel = channel,
    shellVersion = shellVersion,
    consentManager = consentManager,
    credentialStore = credentialStore,
    apiBaseUrl = apiBaseUrl,
    shellBuild = shellBuild,
    updateManifestUrl = updateManifestUrl,
    pagesBaseUrl = pagesBaseUrl,
    demoMode = demoMode,
    eventSink = eventSink
  )
  val shareCoordinator = ShareCoordinator(appContext)
  val mediaSaveService = MediaSaveService(appContext)
  val otaStateMachine = OtaSlotStateMachine(
    context = appContext,
    bundledBuild = shellBuild,
    shellVersion = shellVersion,
    channel = channel,
    2,
    consentManager = consentManager,
    apiBaseUrl = apiBaseUrl,
    configuredRootPublicKey = otaRootPublicKey
  )
  val notificationChannels = NotificationChannels(appContext, consentManager, getuiVendorAdapter, eventSink)
  val paymentCoordinator = PaymentCoordinator(appContext, consentManager, eventEmitter = eventSink)
  val liveUpdateManager = LiveUpdateManager(appContext, notificationChannels)
  // Handlers given ioExecutor move their blocking work off the calling thread; the others run
  // entirely on it.
  private val consentHandler = ConsentHandler(consentManager)
  private val authHandler = AuthHandler(authClient, ioExecutor)
  private val appHandler = AppHandler(appControlService, ioExecutor)
  private val shareHandler = ShareHandler(shareCoordinator)
  private val mediaHandler = MediaHandler(mediaSaveService, ioExecutor)
  private val otaHandler = OtaHandler(otaStateMachine, ioExecutor)
  private val pushHandler = PushHandler(notificationChannels, ioExecutor)
  private val payHandler = PayHandler(paymentCoordinator)
  private val liveHandler = LiveHandler(liveUpdateManager)

  // Both callbacks are registered before activateAllowedSdksIfConsented runs, so the
  // channel-creation callback is already in place when activation happens.
  init {
    // When stored credentials are cleared, the push registration and all live updates are dropped
    // as well, so nothing tied to the old login remains.
    authClient.addClearListener {
      notificationChannels.clearRegistration()
      liveUpdateManager.clearAll()
    }
    consentManager.registerPostConsentCallback {
      notificationChannels.ensureChannelsCreated()
    }
    consentManager.activateAllowedSdksIfConsented()
  }

  /** 把 Activity 传给推送与支付模块 */
  fun attachActivity(activity: Activity) {
    notificationChannels.attachActivity(activity)
    paymentCoordinator.attachActivity(activity)
  }

  /** 容器恢复到前台时尝试继续待完成的应用安装。 */
  fun onHostResume() {
    appControlService.resumePendingInstallIfPermitted()
  }

  /** 容器进入后台时异步刷新埋点。 */
  fun onHostStop() {
    appControlService.flushAnalyticsAsync()
  }

  /** 关闭 IO 线程池并释放各子模块。 */
  fun shutdown() {
    // shutdownNow interrupts running IO tasks and discards queued ones. From then on, ioExecutor
    // drops every new task.
    ioThreadPool.shutdownNow()
    otaStateMachine.shutdown()
    appControlService.shutdown()
    paymentCoordinator.shutdown()
  }

  fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    notificationChannels.onRequestPermissionsResult(requestCode, grantResults)
  }

  /** 转发入站 Intent，处理推送点击 */
  fun handleIncomingIntent(intent: Intent?): String? =
    notificationChannels.handleNotificationIntent(intent)

  /** 为每个桥接方法在 NshView 上注册处理器，回调切回主线程。 */
  fun registerOn(view: NshView) {
    // Every name in BridgeCatalog.CALL_NAMES gets a handler, including names that dispatch does
    // not route; dispatch rejects those with E_UNSUPPORTED.
    BridgeCatalog.CALL_NAMES.forEach { action ->
      view.handle(action) { payload, reply ->
        val normalizedPayload = normalizeIncomingJson(payload)
        // Handlers may reply from IO threads, so both outcomes are re-posted to the main thread. A
        // resolved Map or List is converted back to JSON first.
        val callbackReply = object : BridgeCallSupport.BridgeReplyPort {
          override fun resolve(value: Any?) {
            MainThreadDispatcher.post {
              reply.resolve(serializeOutgoingValue(value))
            }
          }

          override fun reject(reason: String) {
            MainThreadDispatcher.post {
              reply.reject(reason)
            }
          }
        }
        dispatch(action!!, normalizedPayload, callbackReply)
      }
    }
  }

  fun dispatch(
    name: String,
    params: Any?,
    reply: BridgeCallSupport.BridgeReplyPort
  ) {
    // Routing is by exact name. Several names can share one handler, which receives the name again
    // and picks the operation itself.
    when (name) {
      "consent.accept" -> consentHandler.handleAccept(params, reply)
      "auth.save",
      "auth.clear",
      "auth.refresh",
      "auth.oneTap" -> authHandler.dispatch(name, params, reply)
      "share.system",
      "share.wechat" -> shareHandler.dispatch(name, params, reply)
      "pay.wechat", "pay.alipay", "pay.methods" -> payHandler.dispatch(name, params, reply)
      "pay.iap.products", "pay.iap.purchase", "pay.iap.restore", "pay.iap.manage",
      "pay.iap.finish" -> payHandler.dispatch(name, params, reply)
      "push.permission", "push.register", "push.request" -> pushHandler.dispatch(name, params, reply)
      "liveActivity.start", "liveActivity.end",
      "liveActivity.list", "widget.update" -> liveHandler.dispatch(name, params, reply)
      "media.saveImage" -> mediaHandler.handleSaveImage(params, reply)
      "app.openStore", "app.openSettings", "app.update", "review.request", "analytics.track" ->
        appHandler.dispatch(name, params, reply)
      "ota.status", "ota.check" -> otaHandler.dispatch(name, params, reply)
      else -> reply.reject("E_UNSUPPORTED")
    }
  }

  /**
   * 把 JSONObject / JSONArray 递归转换为 Map / List，JSONObject.NULL 视为 null。
   */
  private fun normalizeIncomingJson(raw: Any?): Any? {
    // JSONObject.NULL is checked here so that explicit JSON nulls become Kotlin null at any depth.
    if (raw == null || raw == JSONObject.NULL) {
      return null
    }

    return when (raw) {
      is JSONObject -> {
        // A linked map keeps the keys in the order keys() returns them. For example,
        // {"a":[1,null],"b":{}} becomes a map with a -> [1, null] and b -> an empty map.
        val out = linkedMapOf<String, Any?>()
        val keys = raw.keys()
        while (keys.hasNext()) {
          val key = keys.next()
          out[key] = normalizeIncomingJson(raw.opt(key))
        }
        out
      }
      is JSONArray -> {
        val out = ArrayList<Any?>(raw.length())
        for (index in 0 until raw.length()) {
          out.add(normalizeIncomingJson(raw.opt(index)))
        }
        out
      }
      else -> raw
    }
  }

  // Only the top-level value is converted here; nested maps and lists inside it are left to the
  // org.json constructors. Strings, numbers and booleans pass through unchanged.
  private fun serializeOutgoingValue(value: Any?): Any? {
    return when (value) {
      null -> null
      is Map<*, *> -> JSONObject(value)
      is List<*> -> JSONArray(value)
      else -> value
    }
  }

}
