/*
 * The match card widget. On the system's updates and on LiveUpdateManager's ACTION_REFRESH_WIDGET
 * it reads files/widget/widget.json and fills each view of widget_match_card from the payload key
 * named after it (widget_league <- "league", widget_match_title <- "matchTitle", ...); the badge
 * hides when empty and a tap on the card opens the app.
 */
package com.veldanor.app.live

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.veldanor.host.MainActivity
import com.veldanor.host.R
import java.io.File
import org.json.JSONObject

class MatchWidgetProvider : AppWidgetProvider() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != LiveUpdateManager.ACTION_REFRESH_WIDGET) {
      super.onReceive(context, intent)
      return
    }
    val manager = AppWidgetManager.getInstance(context)
    onUpdate(context, manager, manager.getAppWidgetIds(ComponentName(context, MatchWidgetProvider::class.java)))
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    if (appWidgetIds.isEmpty()) return
    val payload = runCatching { JSONObject(File(context.filesDir, "widget/widget.json").readText()) }.getOrDefault(JSONObject())
    val views = RemoteViews(context.packageName, R.layout.widget_match_card)
    views.setTextViewText(R.id.widget_league, payload.optString("league"))
    views.setTextViewText(R.id.widget_match_title, payload.optString("matchTitle"))
    views.setTextViewText(R.id.widget_match_score, payload.optString("matchScore"))
    views.setTextViewText(R.id.widget_sub_summary, payload.optString("subSummary"))
    val badge = payload.optString("badge")
    views.setTextViewText(R.id.widget_badge, badge)
    views.setViewVisibility(R.id.widget_badge, if (badge.isEmpty()) View.GONE else View.VISIBLE)
    val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    views.setOnClickPendingIntent(
      R.id.widget_root,
      PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
    )
    appWidgetManager.updateAppWidget(appWidgetIds, views)
  }
}
