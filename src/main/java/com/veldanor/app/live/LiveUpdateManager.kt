/*
 * Posts and updates one status notification per match and saves a JSON payload for a widget.
 * startOrUpdate builds a notification from the match attributes and the changing score state,
 * posts it, and stores the attributes so that end can still build a final notification when it
 * gets only the final state. The tag and the id both come from the matchId, so every call for the
 * same match replaces the same notification. The two concurrent maps track which matches are
 * active, and clearAll and end remove entries from them.
 */
package com.veldanor.app.live

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import com.veldanor.app.bridge.BridgeCallSupport
import com.veldanor.app.push.NotificationChannels
import com.veldanor.host.MainActivity

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * 比赛实时通知：
 * - 运行时按厂商与系统版本探测能力；
 * - 厂商/系统相关的提示统一写入通知 extras，不支持的设备按普通通知展示。
 */
class LiveUpdateManager(
    context: Context,
    private val channels: NotificationChannels
) {
    private val appContext = context.applicationContext
    private val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Maps matchId to the activityId returned to the caller; listActive reads it, and clearAll
     * uses its keys to know which notifications to cancel.
     */
    private val activeMatches = ConcurrentHashMap<String, String>()
    /**
     * Keeps the last attrs for each match so that end, which gets no attrs, can rebuild the team
     * names and league.
     */
    private val activeAttrs = ConcurrentHashMap<String, Map<String, Any?>>()

    /**
     * The vendor checks come before the SDK check, so a matching vendor device on API 36 still
     * gets the vendor path. buildMatchNotification runs this again for every notification it
     * builds.
     */
    fun detectCapability(): LiveCapability {
        val maker = (Build.MANUFACTURER + " " + Build.BRAND).lowercase(Locale.ROOT)
        return when {
            maker.contains("huawei") || maker.contains("honor") -> LiveCapability.HUAWEI_LIVE_VIEW
            maker.contains("xiaomi") || maker.contains("redmi") -> LiveCapability.XIAOMI_FOCUS
            Build.VERSION.SDK_INT >= 36 -> LiveCapability.ANDROID_16_PROMOTED
            else -> LiveCapability.STANDARD_COLLAPSED_FALLBACK
        }
    }

    fun startOrUpdate(matchId: String, attrs: Map<String, Any?>, state: Map<String, Any?>): Map<String, Any?> {
        if (matchId.isBlank()) {
            throw BridgeCallSupport.BridgeCallException("E_INTERNAL", "matchId 不能为空")
        }
        channels.ensureChannelsCreated()
        val activityId = "android-live-$matchId"
        // A missing or non-String status counts as not finished, so the notification stays
        // ongoing.
        val notification = buildMatchNotification(matchId, attrs, state, ongoing = state["status"] as? String != "finished")
        notificationManager.notify(notificationTag(matchId), notificationIdForMatch(matchId), notification)
        activeMatches[matchId] = activityId
        activeAttrs[matchId] = attrs
        return linkedMapOf("activityId" to activityId)
    }

    fun end(matchId: String, finalState: Map<String, Any?>?) {
        activeMatches.remove(matchId)
        // If the match was never started, attrs is empty and the final notification falls back to
        // the default team and league names.
        val attrs = activeAttrs.remove(matchId) ?: emptyMap()
        if (finalState != null) {
            // The status is forced to finished, so the title shows the full-time text instead of
            // the minute, even if the caller sent a different status.
            val finished = finalState.toMutableMap().apply {
                put("status", "finished")
            }
            val notification = buildMatchNotification(matchId, attrs, finished, ongoing = false)
            notificationManager.notify(notificationTag(matchId), notificationIdForMatch(matchId), notification)
        } else {
            // With no final state, the notification is cancelled by the same tag and id pair that
            // was used to post it.
            notificationManager.cancel(notificationTag(matchId), notificationIdForMatch(matchId))
        }
    }

    fun listActive(): List<Map<String, String>> {
        return activeMatches.entries.map {
            mapOf("matchId" to it.key, "activityId" to it.value)
        }
    }

    fun clearAll() {
        // Only tracked matches are cancelled, so this runs before the maps are cleared.
        activeMatches.keys.forEach { matchId ->
            notificationManager.cancel(notificationTag(matchId), notificationIdForMatch(matchId))
        }
        activeMatches.clear()
        activeAttrs.clear()
    }

    fun updateWidgetPayload(payload: Map<String, Any?>) {
        try {
            val envelope = JSONObject(payload)
            // A caller-supplied updatedAt is kept; otherwise the current time is added in whole
            // seconds, for example 5500 ms becomes 5.
            if (!envelope.has("updatedAt")) {
                envelope.put("updatedAt", System.currentTimeMillis() / 1000L)
            }
            val root = File(appContext.filesDir, "widget")
            root.mkdirs()
            val target = File(root, "widget.json")
            target.writeText(envelope.toString(), StandardCharsets.UTF_8)
            // The broadcast is limited to this app's own package, so only its own receivers get
            // the refresh.
            appContext.sendBroadcast(Intent(ACTION_REFRESH_WIDGET).setPackage(appContext.packageName))
        } catch (_: Exception) {
            // Any failure here, in the JSON conversion, the file write or the broadcast, reaches
            // the caller as this single error code.
            throw BridgeCallSupport.BridgeCallException("E_INTERNAL", "保存小组件数据失败")
        }
    }

    private fun buildMatchNotification(
        matchId: String,
        attrs: Map<String, Any?>,
        state: Map<String, Any?>,
        ongoing: Boolean
    ): Notification {
        val homeName = (attrs["homeName"] as? String)?.takeIf { it.isNotBlank() } ?: "主队"
        val awayName = (attrs["awayName"] as? String)?.takeIf { it.isNotBlank() } ?: "客队"
        val league = (attrs["league"] as? String)?.takeIf { it.isNotBlank() } ?: "赛事直播"

        val homeScore = (state["homeScore"] as? Number)?.toInt() ?: 0
        val awayScore = (state["awayScore"] as? Number)?.toInt() ?: 0
        val minute = (state["minute"] as? Number)?.toInt() ?: 0
        val status = (state["status"] as? String) ?: "live"
        val lastEvent = (state["lastEvent"] as? String).orEmpty()

        // A status other than finished shows the minute, so minute 67 gives "67'". A missing
        // minute shows "0'".
        val statusText = if (status == "finished") "完场" else "${minute}'"
        // With league L, home A scoring 2 and away B scoring 1 at minute 67, the title reads "L ·
        // A 2 : 1 B (67')".
        val title = "$league · $homeName $homeScore : $awayScore $awayName ($statusText)"
        val text = if (lastEvent.isNotBlank()) lastEvent else "点击查看实时赛事数据与评测详情"

        val deepLink = Intent(appContext, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("https://www.sample-site.example/m/$matchId")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is the per-match id, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing intent for the same match.
        val pending = PendingIntent.getActivity(
            appContext,
            notificationIdForMatch(matchId),
            deepLink,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val extras = Bundle()
        when (detectCapability()) {
            LiveCapability.ANDROID_16_PROMOTED -> {
                extras.putBoolean("android.requestPromotedOngoing", ongoing)
            }
            LiveCapability.HUAWEI_LIVE_VIEW -> {
                extras.putInt("hw_live_view_type", 1)
                extras.putString("hw_live_view_score", "$homeScore:$awayScore")
            }
            LiveCapability.XIAOMI_FOCUS -> {
                val dynamic = JSONObject()
                    .put("ticker", "$homeName $homeScore:$awayScore $awayName")
                    .put("status", statusText)
                    .toString()
                extras.putString("miui.focus.param", dynamic)
            }
            LiveCapability.STANDARD_COLLAPSED_FALLBACK -> Unit
        }

        // setOnlyAlertOnce keeps score updates from alerting again. Ongoing and auto-cancel are
        // always opposites, so a finished match can be dismissed.
        return Notification.Builder(appContext, "match_live")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setSubText(statusText)
            .setGroup(notificationTag(matchId))
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setCategory(Notification.CATEGORY_STATUS)
            .setContentIntent(pending)
            .addExtras(extras)
            .build()
    }

    enum class LiveCapability {
        HUAWEI_LIVE_VIEW,
        XIAOMI_FOCUS,
        ANDROID_16_PROMOTED,
        STANDARD_COLLAPSED_FALLBACK
    }

    companion object {
        const val ACTION_REFRESH_WIDGET = "com.veldanor.app.action.REFRESH_WIDGET"

        fun notificationTag(matchId: String): String = "match-$matchId"

        /**
         * The mask makes the hash non-negative, and values below 1000 are raised to 1000. A masked
         * hash of 42 becomes 1000, and 5000 stays 5000. Ids that clash are still kept apart by the
         * tag.
         */
        fun notificationIdForMatch(matchId: String): Int = (notificationTag(matchId).hashCode() and 0x7fffffff).coerceAtLeast(1000)
    }
}
