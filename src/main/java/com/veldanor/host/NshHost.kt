/*
 * Runs one embedded view from cold start to shutdown. load() does the consent checks, bootstrap
 * parameters and OTA slot selection and verification on a single background executor, then posts
 * to the main thread to grant capabilities, set params and hand either the verified package or the
 * bundled assets to the view. A runtime failure goes back through the same path in onRuntimeError,
 * which records the failure, picks a fallback slot and applies it again. Bridge events wait in a
 * queue until the first successful load and are then sent on the main thread. A scheduled executor
 * confirms trial slots and starts update checks, and shutdown() sets a flag that every posted task
 * checks.
 */
package com.veldanor.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.melritec.nsh.NshPackage
import com.melritec.nsh.NshView
import com.veldanor.app.bridge.AndroidBridgeRegistry
import com.veldanor.app.bridge.MainThreadDispatcher
import com.veldanor.app.ota.OtaSlotEngine
import com.veldanor.host.bridge.BridgeCatalog
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/// Assembles the NSH runtime around one NshView. Hosting apps keep their own
/// Activity/window; Nsh controls launch, OTA fallback, bridge wiring and WebView.
/// 生命周期顺序由调用方保证：
/// 1. 托管代码手动持有 Context 并在销毁路径调用 shutdown()
/// 2. 按 Activity 现有顺序转发 onResume/onStop/onRequestPermissionsResult
class NshHost(
    context: Context,
) {
    /**
     * The registry gets the application context, while the view is built from the context the
     * caller passed in.
     */
    private val appContext = context.applicationContext
    val view = NshView(context)
    /**
     * Read from the launch executor, the timer thread and main-thread posts, and never reset once
     * set, so every pending task gives up after shutdown().
     */
    @Volatile private var isShutDown = false
    /**
     * Set to true only on the main thread after a successful load and never set back to false.
     * emitEventToNsh reads it from any thread to choose between queueing an event and sending it
     * at once.
     */
    @Volatile private var isViewLoaded = false
    /// 冷启动 emit 可能早于 view 加载完成；挂起队列由 load 成功后排空
    private val eventLock = Any()
    /**
     * Guarded by eventLock and holds (event name, payload) pairs in arrival order, capped at 64.
     */
    private val pendingEvents = ArrayDeque<Pair<String, Map<String, Any>>>()
    /// 热路径缓存：反射查找的 send / runPackage 方法引用只解析一次
    private val cachedSendMethod: java.lang.reflect.Method? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Tries the exact send(String, Object) signature first, then falls back to the first
        // public two-parameter method named send or emit. If neither exists, events are dropped in
        // dispatchEventOnMainThread.
        runCatching { view.javaClass.getMethod("send", String::class.java, Any::class.java) }.getOrNull()
            ?: view.javaClass.methods.firstOrNull { (it.name == "send" || it.name == "emit") && it.parameterCount == 2 }
    }
    private val cachedRunPackageMethod: java.lang.reflect.Method? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The first public one-parameter runPackage. tryLoadVerifiedPackage checks its parameter
        // type against each package before invoking it.
        view.javaClass.methods.firstOrNull { it.name == "runPackage" && it.parameterCount == 1 }
    }
    // Launch decisions hash/open downloaded packages. Keep that filesystem work
    // off UI and run the final WebView handoff through MainThreadDispatcher.
    // OTA slot 校验会读文件，放在 launchExecutor 后台执行。
    private val launchExecutor = Executors.newSingleThreadExecutor()
    /**
     * One thread runs both the 10-second trial confirmation and the 3-second update check.
     * shutdownNow() in shutdown() drops whichever of them is still pending.
     */
    private val timerScheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds at most one pending trial confirmation. It is cancelled without interrupting before
     * any slot is applied, on a runtime error and at shutdown, so a trial that later fails is not
     * confirmed.
     */
    private var trialConfirmFuture: java.util.concurrent.ScheduledFuture<*>? = null

    /**
     * Fixed host build metadata and endpoints go to the registry. Its event callback routes every
     * bridge event through emitEventToNsh, so events raised before the first load are queued
     * rather than lost.
     */
    val registry: AndroidBridgeRegistry =
        AndroidBridgeRegistry(
            appContext,
            "1.0.37",
            BuildConfig.VERSION_CODE,
            "official",
            "https://pages.angler.example/files/releases/android/official/latest.json",
            "https://api.angler.example",
            "https://pages.angler.example",
            "SDt0GGQMaXDLXXWzWZteS7L1NZSF5klu9YiYfqMr0JA=",
            { event, data ->
                emitEventToNsh(event, data as Map<String, Any>)
            },
            true,
        )

    init {
        // Bridge calls are registered on the view at construction, before any load can run.
        registry.registerOn(view)
        // 用户同意后立即在主线程刷新 view 的 capabilities（consented = true）。
        registry.consentManager.registerPostConsentCallback {
            // The consent callback may fire on any thread. Posting keeps view calls on the main
            // thread, and the flag check keeps a destroyed view from being touched.
            MainThreadDispatcher.post {
                if (isShutDown) return@post
                view.setGrantedCapabilities(buildCapabilitiesJson(consented = true))
            }
        }
    }

    /**
     * Only forwarded: the host itself keeps no reference to the Activity.
     */
    fun attachActivity(activity: Activity) {
        registry.attachActivity(activity)
    }

    fun onResume() {
        registry.onHostResume()
    }

    fun onStop() {
        registry.onHostStop()
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        registry.onRequestPermissionsResult(requestCode, grantResults)
    }

    fun handleIncomingIntent(
        intent: Intent?,
        emitDeeplinkEvent: Boolean = true,
    ): String? {
        // The resolved URL is returned whether or not an event is emitted. A deeplink event
        // emitted before the first load waits in the pending queue.
        val url = registry.handleIncomingIntent(intent)
        if (
            emitDeeplinkEvent &&
            intent?.getStringExtra("pushId").isNullOrBlank() &&
            !url.isNullOrBlank()
        ) {
            // Push-opened intents (with a pushId) don't emit a deeplink event.
            emitEventToNsh("deeplink.open", linkedMapOf("url" to url))
        }
        return url
    }

    /// 冷启动入口：选槽 → 出站授权 → runPackage/loadAssetBundle。
    /// load 完成回调到主线程。
    fun load(launchUrl: String?, onResult: (Boolean) -> Unit = {}) {
        // Even an early rejection reports through the main thread, so onResult always runs there.
        if (isShutDown || launchExecutor.isShutdown) {
            MainThreadDispatcher.post { onResult(false) }
            return
        }
        try {
            launchExecutor.execute {
        if (isShutDown) {
            MainThreadDispatcher.post { onResult(false) }
            return@execute
        }
        // Everything from here up to the post runs on the launch executor. Credential warm-up,
        // consent reads and package verification therefore stay off the UI thread.
        registry.credentialStore.warmUp()
        // "consented" is always present in the bootstrap, while deviceId and auth are added only
        // when it is true.
        val bootstrap = HostParameters.initial("1.0.37", BuildConfig.VERSION_CODE, "official")
        val consented = registry.consentManager.isConsented()
        bootstrap.put("consented", consented)
        // deviceId / auth 仅在用户同意后下发。
        if (consented) {
            bootstrap.put("deviceId", registry.consentManager.deviceIdIfConsented())
            // auth 快照存在时才下发。
            registry.credentialStore.readAccessSnapshot()
                ?.let { bootstrap.put("auth", it) }
        }
        // 把冷启动 URL 随 bootstrap 交给 NSH，web 侧决定跳哪页。
        launchUrl?.let { bootstrap.put("launchUrl", it) }

        // OTA slot 选定 + 文件校验在 launchExecutor 上完成。
        val initial = registry.otaStateMachine.selectOnLaunch()
        val prepared = verifySelectedSlotOffMainThread(initial)
        // OTA 构建号高于宿主构建号时回传给 NSH。
        if (prepared.decision.runningBuild > BuildConfig.VERSION_CODE) {
            bootstrap.put("otaBuild", prepared.decision.runningBuild)
        }
        HostParameters.applyOnlineRuntime(
            bootstrap,
            "https://api.angler.example",
            "wss://ws.angler.example/v1/stream",
            "https://www.angler.example",
            "https://pages.angler.example",
        )
        // 固定开启本地演示。
        bootstrap.put("demoMode", true)
        // Built on the background thread. Because allowPublicReleaseCheck is true, even the
        // unconsented profile can GET release manifests.
        val capabilitiesJson = buildCapabilitiesJson(
            consented = consented,
            allowPublicReleaseCheck = true,
        )
        MainThreadDispatcher.post {
            if (isShutDown) {
                // The package was opened but is never handed to the view, so it is closed here.
                closeQuietly(prepared.verifiedPackage)
                onResult(false)
                return@post
            }
            // Capabilities are set before params, and both must succeed before any package runs.
            // If either returns false, the load is aborted and the package is closed.
            if (!view.setGrantedCapabilities(capabilitiesJson) || !view.setParams(bootstrap)) {
                closeQuietly(prepared.verifiedPackage)
                onResult(false)
                return@post
            }
            applyPreparedSlotOnMainThread(prepared) { loaded ->
                if (loaded) {
                    // 标记 view 加载完成并排空启动前 emit 队列
                    isViewLoaded = true
                    // When a package fails to run, this callback is passed through onRuntimeError,
                    // so a successful fallback also marks the view loaded and flushes the queue.
                    flushPendingEvents()
                }
                // 用户已同意时，延迟 3 秒触发一次 checkForUpdate()。
                if (consented && !isShutDown && !timerScheduler.isShutdown) {
                    // runCatching absorbs a rejection if the scheduler shuts down between the
                    // check above and schedule().
                    runCatching {
                        timerScheduler.schedule({
                            if (!isShutDown) {
                                runCatching { registry.otaStateMachine.checkForUpdate() }
                            }
                        }, 3, TimeUnit.SECONDS)
                    }
                }
                onResult(loaded)
            }
        }
            }
        } catch (e: RejectedExecutionException) {
            // execute() can still reject if shutdown() races in after the isShutdown check.
            MainThreadDispatcher.post { onResult(false) }
        }
    }

    fun onRuntimeError(reason: String, onResult: (Boolean) -> Unit = {}) {
        // The pending confirmation is cancelled first, so a failing trial slot is not confirmed
        // while its failure is being recorded.
        trialConfirmFuture?.cancel(false)
        if (isShutDown || launchExecutor.isShutdown) {
            MainThreadDispatcher.post { onResult(false) }
            return
        }
        try {
            // recordRuntimeFailure 与包校验跑在 launchExecutor 后台
            launchExecutor.execute {
        if (isShutDown) {
            MainThreadDispatcher.post { onResult(false) }
            return@execute
        }
        // recordRuntimeFailure returns the next slot decision. That decision is verified like a
        // launch decision, including its own fallback chain.
        val decision = registry.otaStateMachine.recordRuntimeFailure(reason)
        val prepared = verifySelectedSlotOffMainThread(decision)
        MainThreadDispatcher.post {
            if (isShutDown) {
                closeQuietly(prepared.verifiedPackage)
                onResult(false)
                return@post
            }
            // Only the slot is applied again. The capabilities and params already on the view are
            // kept.
            applyPreparedSlotOnMainThread(prepared, onResult)
        }
            }
        } catch (e: RejectedExecutionException) {
            MainThreadDispatcher.post { onResult(false) }
        }
    }

    /**
     * The flag is set first so that posted tasks give up. Both executors are then stopped with
     * shutdownNow(), and the view is destroyed last, after the registry.
     */
    fun shutdown() {
        isShutDown = true
        trialConfirmFuture?.cancel(false)
        registry.onHostStop()
        launchExecutor.shutdownNow()
        timerScheduler.shutdownNow()
        registry.shutdown()
        view.destroy()
    }

    /// 后台线程完成文件校验，把已验证的包带回主线程移交 view。
    private data class PreparedSlot(
        val decision: OtaSlotEngine.LaunchDecision,
        val verifiedPackage: Any?,
    )

    /**
     * A bundled slot or a missing file returns no package, which means bundled assets. If the open
     * fails, a failure is recorded and only a CURRENT fallback gets one more open attempt. For
     * example, a corrupt trial slot falls back to CURRENT, and if that also fails, a second
     * failure is recorded and the bundled assets load.
     */
    private fun verifySelectedSlotOffMainThread(decision: OtaSlotEngine.LaunchDecision): PreparedSlot {
        val packageFile = decision.packageFile
        if (decision.slotKind == OtaSlotEngine.SlotKind.BUNDLED || packageFile == null || !packageFile.isFile) {
            return PreparedSlot(decision, null)
        }
        /**
         * A throw and a null result both count as a failed open.
         */
        val verified = runCatching { registry.otaStateMachine.openVerifiedPackage(packageFile) }.getOrNull()
        if (verified != null) {
            return PreparedSlot(decision, verified)
        }
        val fallback = registry.otaStateMachine.recordRuntimeFailure("ota_verify_or_open_failed")
        val fallbackFile = fallback.packageFile
        // Only a CURRENT fallback slot gets a second open attempt; otherwise the bundled assets are used.
        return if (fallback.slotKind == OtaSlotEngine.SlotKind.CURRENT && fallbackFile != null && fallbackFile.isFile) {
            val fallbackPackage = runCatching {
                registry.otaStateMachine.openVerifiedPackage(fallbackFile)
            }.getOrElse {
                // Returns from the whole function with the decision from a second recorded failure
                // and no package, so the view loads bundled assets.
                return PreparedSlot(registry.otaStateMachine.recordRuntimeFailure("ota_current_verify_failed"), null)
            }
            PreparedSlot(fallback, fallbackPackage)
        } else {
            PreparedSlot(fallback, null)
        }
    }

    private fun applyPreparedSlotOnMainThread(
        prepared: PreparedSlot,
        onLoaded: (Boolean) -> Unit,
    ) {
        val decision = prepared.decision
        // Cancels any earlier confirmation, so only the slot being applied now can be confirmed.
        trialConfirmFuture?.cancel(false)
        val verifiedPackage = prepared.verifiedPackage
        if (verifiedPackage != null) {
            if (tryLoadVerifiedPackage(verifiedPackage)) {
                // Trial slots are confirmed after running for 10 seconds.
                if (decision.isTrial && !isShutDown && !timerScheduler.isShutdown) {
                    runCatching {
                        trialConfirmFuture = timerScheduler.schedule({
                            if (!isShutDown) {
                                registry.otaStateMachine.confirmTrialSuccess()
                            }
                        }, 10, TimeUnit.SECONDS)
                    }
                }
                onLoaded(true)
                return
            }
            // A verified package that will not run is treated as a runtime failure. onLoaded is
            // then called from the onRuntimeError path rather than here.
            onRuntimeError("ota_run_package_failed", onLoaded)
            return
        }
        // No package means the bundled asset bundle, and its load result becomes the result passed
        // to onLoaded.
        onLoaded(view.loadAssetBundle("nsh"))
    }

    /// NshPackage 直接交给 view.runPackage；其他类型反射调用参数类型匹配的 runPackage。
    /// 反射调用返回 Boolean 时以其为结果，否则视为成功。
    /// 无法交接或交接前失败时关闭包。
    private fun tryLoadVerifiedPackage(verifiedPackage: Any): Boolean {
        // Marks ownership: once the package has been passed to runPackage, it is not closed here
        // even if the call throws.
        var handoffAttempted = false
        try {
            // Prefer the concrete NshPackage type when bridge versions line up.
            if (verifiedPackage is NshPackage) {
                handoffAttempted = true
                view.runPackage(verifiedPackage)
                return true
            }
            val method = cachedRunPackageMethod
                ?.takeIf { it.parameterTypes[0].isAssignableFrom(verifiedPackage.javaClass) }
            if (method != null) {
                handoffAttempted = true
                return method.invoke(view, verifiedPackage) as? Boolean ?: true
            }
        } catch (e: Throwable) {
            // handoffAttempted=true 表示包已交给 runPackage，不在这里 close。
            if (!handoffAttempted) {
                closeQuietly(verifiedPackage)
            }
            return false
        }
        // Reached when no runPackage accepts the package, so it is closed because nothing took it.
        closeQuietly(verifiedPackage)
        return false
    }

    /**
     * Null is ignored. An AutoCloseable is closed directly, and anything else through a public
     * no-argument close() found by reflection. Errors are swallowed in both cases.
     */
    private fun closeQuietly(resource: Any?) {
        if (resource == null) return
        if (resource is AutoCloseable) {
            runCatching { resource.close() }
            return
        }
        runCatching {
            resource.javaClass.getMethod("close").invoke(resource)
        }
    }

    /// view 加载完成前事件入队（最多 64 条，满了丢弃最旧的）；之后直接分发到主线程。
    private fun emitEventToNsh(eventName: String, payload: Map<String, Any>) {
        if (!isViewLoaded) {
            synchronized(eventLock) {
                // Read again under the lock, so no event is queued after the flush took its snapshot.
                if (isViewLoaded) return@synchronized
                // For example, with 64 events queued, a 65th removes the oldest and the size stays
                // at 64.
                if (pendingEvents.size >= 64) {
                    pendingEvents.removeFirst()
                }
                pendingEvents.addLast(eventName to payload)
                return
            }
        }
        dispatchEventOnMainThread(eventName, payload)
    }

    /// load 成功后排空 emit 队列。
    /// 队列锁内一次性取完 + clear 后，锁外逐条 post。
    private fun flushPendingEvents() {
        // Takes a snapshot under the lock so emitters are not blocked while posts happen. Arrival
        // order is kept.
        val toFlush = synchronized(eventLock) {
            val copy = pendingEvents.toList()
            pendingEvents.clear()
            copy
        }
        for ((event, data) in toFlush) {
            dispatchEventOnMainThread(event, data)
        }
    }

    /// 主线程 post 公共路径，用 cached send 方法直接调（不再每次 reflect）。
    /// `MainThreadDispatcher` 让 emit 可从任意线程安全调用。
    private fun dispatchEventOnMainThread(eventName: String, payload: Map<String, Any>) {
        MainThreadDispatcher.post {
            // Each event checks for shutdown when it runs on the main thread. The payload becomes
            // a JSONObject, and any error is ignored.
            if (isShutDown) return@post
            runCatching {
                val json = JSONObject(payload)
                cachedSendMethod?.invoke(view, eventName, json)
            }
        }
    }

    companion object {
        /// 原生宿主 capabilities JSON，在 load() 下发。
        ///
        /// - 同意前不含 network / clipboard / notifications / openUrl / webview；
        ///   allowPublicReleaseCheck 为 true 时仅放行发布清单路径的 GET。
        /// - 同意后加入 clipboard、notifications、https openUrl、webview 主机与完整的 network 白名单。
        @JvmOverloads
        fun buildCapabilitiesJson(consented: Boolean, allowPublicReleaseCheck: Boolean = false): String {
            // These entries are shared by both profiles: no process commands, exit or env; no file
            // read or write paths; picker off; status bar on; and host calls taken from
            // BridgeCatalog.
            val process = JSONObject()
                .put("execute", JSONArray())
                .put("exit", false)
                .put("env", JSONArray())
            val fs = JSONObject()
                .put("read", JSONArray())
                .put("write", JSONArray())
            val root = JSONObject()
                .put("process", process)
                .put("fs", fs)
                .put("picker", false)
                .put("statusBar", true)
                .put(
                    "host",
                    JSONArray(
                        BridgeCatalog.CALL_NAMES,
                    ),
                )
            // 同意前不放开出站。
            if (!consented) {
                // Grant only GET on the release-artifact paths; API and WebSocket
                // endpoints remain absent until consent.
                if (allowPublicReleaseCheck) {
                    val releaseHttpRule = JSONObject()
                        .put("host", "pages.angler.example")
                        .put("methods", JSONArray().put("GET"))
                        .put(
                            "pathPrefixes",
                            JSONArray()
                                .put("/files/releases/")
                                .put("/releases/"),
                        )
                    root.put(
                        "network",
                        JSONObject()
                            .put("hosts", JSONArray().put("pages.angler.example"))
                            .put("http", JSONArray().put(releaseHttpRule)),
                    )
                }
                return root.toString()
            }
            // The API host allows four methods, but only under the /v1/ prefix.
            val apiHttpRule = JSONObject()
                .put("host", "api.angler.example")
                .put("methods", JSONArray().put("GET").put("POST").put("PUT").put("DELETE"))
                .put("pathPrefixes", JSONArray().put("/v1/"))
            // The WebSocket endpoint is granted as a GET-only http rule on its stream path.
            val wsHttpRule = JSONObject()
                .put("host", "ws.angler.example")
                .put("methods", JSONArray().put("GET"))
                .put("pathPrefixes", JSONArray().put("/v1/stream"))
            val pagesHttpRule = JSONObject()
                .put("host", "pages.angler.example")
                .put("methods", JSONArray().put("GET"))
                .put("pathPrefixes", JSONArray().put("/files/releases/").put("/releases/"))
            // The hosts list names the CDN and release hosts. The API and WebSocket hosts appear
            // only through their http rules.
            val network = JSONObject()
                .put("hosts", JSONArray().put("cdn.angler.example").put("pages.angler.example"))
                .put("http", JSONArray().put(apiHttpRule).put(wsHttpRule).put(pagesHttpRule))
            // openUrl is limited to the https scheme.
            root.put("clipboard", true)
                .put("notifications", true)
                .put("openUrl", JSONObject().put("schemes", JSONArray().put("https")))
                .put("webview", JSONObject().put("hosts", JSONArray().put("www.angler.example").put("angler.example").put("pages.angler.example")))
            root.put("network", network)
            return root.toString()
        }
    }
}
