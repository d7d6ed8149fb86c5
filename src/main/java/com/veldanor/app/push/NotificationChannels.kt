/*
 * Creates the app's four Android notification channels, tracks and requests the notification
 * runtime permission, registers with the Getui vendor adapter, and screens URLs from tapped or
 * foreground notifications before passing them on as events. requestPermission stores its callback
 * in permissionWaiters and asks the attached Activity; that Activity must forward its result to
 * onRequestPermissionsResult, which fires the callback. A shared-preferences flag records whether
 * the prompt was ever shown, and that flag is how currentPermissionState tells "default" from
 * "denied". Consent is checked before requesting or registering, and failures surface as
 * BridgeCallException.
 */
package com.veldanor.app.push

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.veldanor.app.bridge.BridgeCallSupport
import com.veldanor.app.bridge.MainThreadDispatcher
import com.veldanor.app.consent.ConsentManager
import com.veldanor.app.push.vendor.GetuiVendorAdapter
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * eventEmitter defaults to a no-op, so the events built in handleNotificationIntent and
 * handleForegroundMessage are dropped unless a real emitter is supplied.
 */
class NotificationChannels(
    context: Context,
    private val consentManager: ConsentManager,
    private val vendorAdapter: GetuiVendorAdapter = GetuiVendorAdapter(context),
    private val eventEmitter: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    companion object {
        const val CHANNEL_MATCH_LIVE = "match_live"
        const val CHANNEL_MATCH_INFO = "match_info"
        const val CHANNEL_ACCOUNT = "account"
        const val CHANNEL_MARKETING = "marketing"

        private const val PREFS_NAME = "qxz_push_permission"
        private const val KEY_REQUESTED_ONCE = "requested_once"
        private const val REQUEST_CODE_POST_NOTIFICATIONS = 10412
        private const val POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS"
    }

    private val appContext = context.applicationContext
    private val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Keyed by request code, so at most one callback is pending; a second request made before the
    // result arrives is chained after the first, and one result answers both.
    private val permissionWaiters = ConcurrentHashMap<Int, (String) -> Unit>()
    // Held weakly so this object does not keep the Activity alive; when it is unset or cleared,
    // requestPermission reports state without prompting.
    private var activityRef: WeakReference<Activity>? = null

    fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    // Called from both requestPermission and registerPush so the channels exist before anything is
    // posted; re-creating existing ids updates names and descriptions but leaves importance the
    // user has changed untouched.
    fun ensureChannelsCreated() {
        val matchLive = NotificationChannel(
            CHANNEL_MATCH_LIVE,
            "比赛实况",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "关注或已解锁比赛的开球与进球实时播报"
            enableVibration(true)
        }
        val matchInfo = NotificationChannel(
            CHANNEL_MATCH_INFO,
            "比赛信息",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "赛前评测锁定、完场赛果与赛后复盘提醒"
        }
        val account = NotificationChannel(
            CHANNEL_ACCOUNT,
            "账户",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "会员有效期与账户安全通知"
        }
        val marketing = NotificationChannel(
            CHANNEL_MARKETING,
            "活动",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "平台福利与专题活动通知"
            enableVibration(false)
            setShowBadge(false)
        }
        notificationManager.createNotificationChannels(listOf(matchLive, matchInfo, account, marketing))
    }

    // For example "goal" maps to match_live; any unrecognised kind, including an empty string,
    // falls back to match_info.
    fun channelIdForKind(kind: String): String = when (kind) {
        "kickoff", "goal" -> CHANNEL_MATCH_LIVE
        "prob_ready", "result", "review" -> CHANNEL_MATCH_INFO
        "vip_expiring" -> CHANNEL_ACCOUNT
        "marketing" -> CHANNEL_MARKETING
        else -> CHANNEL_MATCH_INFO
    }

    // "default" means the runtime permission can still be asked for; once asked, a refusal reads as "denied".
    fun currentPermissionState(): String {
        // When notifications are disabled, only Android 13+ with no prior prompt can still be
        // "default"; older versions have no runtime prompt, so disabled always reads "denied".
        if (!notificationManager.areNotificationsEnabled()) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasRequestedBefore()) {
                "default"
            } else {
                "denied"
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = appContext.checkSelfPermission(POST_NOTIFICATIONS_PERMISSION) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                return if (hasRequestedBefore()) "denied" else "default"
            }
        }
        return "granted"
    }

    // The callback receives a failure only when consent is missing; every other path reports a
    // state string as success.
    fun requestPermission(callback: (Result<String>) -> Unit) {
        try {
            consentManager.ensureConsented("push.request")
        } catch (cause: BridgeCallSupport.BridgeCallException) {
            callback(Result.failure(cause))
            return
        }
        ensureChannelsCreated()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            callback(Result.success(if (notificationManager.areNotificationsEnabled()) "granted" else "denied"))
            return
        }
        if (appContext.checkSelfPermission(POST_NOTIFICATIONS_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            callback(Result.success("granted"))
            return
        }
        val activity = activityRef?.get()
        if (activity == null) {
            // Without an Activity, no prompt is shown and the requested-once flag stays unset, so
            // a later attempt can still prompt.
            callback(Result.success(currentPermissionState()))
            return
        }
        // Set before prompting so that a dismissed or refused dialog makes later state reads
        // return "denied" rather than "default".
        markRequestedBefore()
        permissionWaiters.merge(REQUEST_CODE_POST_NOTIFICATIONS, { callback(Result.success(it)) }) { earlier, next ->
            { state -> earlier(state); next(state) }
        }
        // Posted so the system prompt is launched on the main thread, whichever thread the bridge
        // call arrives on.
        MainThreadDispatcher.post {
            activity.requestPermissions(
                arrayOf(POST_NOTIFICATIONS_PERMISSION),
                REQUEST_CODE_POST_NOTIFICATIONS,
            )
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE_POST_NOTIFICATIONS) return
        // Removing the waiter makes it fire at most once; a result with no stored waiter is
        // ignored.
        val waiter = permissionWaiters.remove(requestCode) ?: return
        // An empty grantResults array counts as denied, and notifications being switched off
        // app-wide also yields "denied".
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            notificationManager.areNotificationsEnabled()
        waiter(if (granted) "granted" else "denied")
    }

    // A "default" state also fails here with E_PERMISSION_DENIED; a missing client id gives
    // E_UNSUPPORTED.
    @Throws(BridgeCallSupport.BridgeCallException::class)
    fun registerPush(): Map<String, Any?> {
        consentManager.ensureConsented("push.register")
        ensureChannelsCreated()
        if (currentPermissionState() != "granted") {
            throw BridgeCallSupport.BridgeCallException("E_PERMISSION_DENIED", "尚未开启系统通知权限")
        }
        val cid = vendorAdapter.fetchClientIdOrNull()
            ?: throw BridgeCallSupport.BridgeCallException("E_UNSUPPORTED", "当前构建未放置个推厂商 SDK 或尚未获取到令牌")
        return linkedMapOf<String, Any?>(
            "provider" to "getui",
            "token" to cid,
        )
    }

    fun clearRegistration() {
        // Wrapped so that an exception from cancelAll cannot stop the vendor alias from being
        // cleared.
        runCatching { notificationManager.cancelAll() }
        vendorAdapter.clearPushAliasAndTurnOff()
    }

    fun handleNotificationIntent(intent: Intent?): String? {
        if (intent == null) return null
        // The "url" extra takes precedence over the intent's data URI.
        val url = intent.getStringExtra("url") ?: intent.data?.toString() ?: return null
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        // qxz links are returned as they are, with a pay.returned event emitted only when a
        // non-blank orderNo is present.
        if (scheme == "qxz") {
            val orderNo = uri.getQueryParameter("orderNo")
            if (!orderNo.isNullOrBlank()) {
                eventEmitter("pay.returned", linkedMapOf("orderNo" to orderNo))
            }
            return url
        }
        // Other schemes, http included, yield null, and so do https hosts that isTrustedWebHost
        // rejects.
        if (scheme != "https") return null
        val host = uri.host?.lowercase() ?: return null
        if (!isTrustedWebHost(host)) return null
        val pushId = intent.getStringExtra("pushId")
        // A missing pushId suppresses the push.opened event, but the URL is still returned.
        if (!pushId.isNullOrBlank()) {
            eventEmitter("push.opened", linkedMapOf("url" to url, "pushId" to pushId))
        }
        return url
    }

    // Silently drops messages whose URL is not https on a listed host; a blank kind is replaced by
    // a random UUID, so the event always carries a non-empty kind.
    fun handleForegroundMessage(title: String, body: String, url: String, kind: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        if (uri.scheme?.lowercase() != "https") return
        val host = uri.host?.lowercase() ?: return
        if (!isTrustedWebHost(host)) return
        eventEmitter(
            "push.foreground",
            linkedMapOf(
                "title" to title,
                "body" to body,
                "url" to url,
                "kind" to kind.ifBlank { UUID.randomUUID().toString() },
            ),
        )
    }

    private fun hasRequestedBefore(): Boolean =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_REQUESTED_ONCE, false)

    private fun markRequestedBefore() {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REQUESTED_ONCE, true)
            .apply()
    }

    // Exact string comparison on an already-lowercased host, so subdomains other than the listed
    // ones are rejected.
    private fun isTrustedWebHost(host: String): Boolean =
        host == "www.sample-site.example" ||
            host == "sample-site.example" ||
            host == "preview-site.example"
}
