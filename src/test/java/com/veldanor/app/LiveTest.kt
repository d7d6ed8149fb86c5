/* liveActivity.* and widget.update through the registry. */
package com.veldanor.app

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.veldanor.app.live.LiveUpdateManager
import com.veldanor.app.live.MatchWidgetProvider
import com.veldanor.host.R
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTest {
  private val h = BridgeHarness()
  /**
   * This is a getter, so each use takes a fresh shadow of the app's NotificationManager.
   */
  private val notifications get() = shadowOf(h.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  @After fun close() = h.close()

  @Test fun startPostsEndFinishesAndListTracks() {
    val attrs = mapOf("homeName" to "A", "awayName" to "B", "league" to "L")
    val state = mapOf("homeScore" to 2, "awayScore" to 1, "minute" to 67)
    // The activity id is derived from the match id: m1 gives android-live-m1.
    assertEquals(mapOf("activityId" to "android-live-m1"), h.call("liveActivity.start", mapOf("matchId" to "m1", "attrs" to attrs, "state" to state)))
    val id = LiveUpdateManager.notificationIdForMatch("m1")
    // The title joins league, home name, score, away name and minute: L, A, 2, 1, B and 67 give L
    // · A 2 : 1 B (67'). The notification is looked up by tag match-m1 and the id that
    // notificationIdForMatch derives.
    assertEquals("L · A 2 : 1 B (67')", notifications.getNotification("match-m1", id).extras.getString("android.title"))
    val tap = shadowOf(notifications.getNotification("match-m1", id).contentIntent).savedIntent
    // The notification's tap intent, passed through handleIncomingIntent, gives the match page
    // URL.
    assertEquals("https://www.sample-site.example/m/m1", h.registry.handleIncomingIntent(tap))
    assertEquals(listOf(mapOf("matchId" to "m1", "activityId" to "android-live-m1")), h.call("liveActivity.list"))

    // Ending with a state keeps the notification, showing the last score marked 完场 in place of the
    // minute, and drops the match from the list.
    assertNull(h.call("liveActivity.end", mapOf("matchId" to "m1", "state" to state)))
    assertEquals("L · A 2 : 1 B (完场)", notifications.getNotification("match-m1", id).extras.getString("android.title"))
    assertEquals(emptyList<Any>(), h.call("liveActivity.list"))
    // A second end, this time without state, removes the notification altogether.
    assertNull(h.call("liveActivity.end", mapOf("matchId" to "m1")))
    assertNull(notifications.getNotification("match-m1", id))
    // A start without state is rejected with E_INTERNAL.
    assertEquals("E_INTERNAL", h.call("liveActivity.start", mapOf("matchId" to "m2", "attrs" to attrs)))
  }

  @Test fun widgetUpdateWritesThePayloadAndFillsTheCard() {
    val widgets = shadowOf(AppWidgetManager.getInstance(h.app))
    val widgetId = widgets.createWidget(MatchWidgetProvider::class.java, R.layout.widget_match_card)
    val payload = mapOf("league" to "L", "matchTitle" to "A vs B", "matchScore" to "2 : 1", "subSummary" to "67'", "updatedAt" to 5)
    // The payload is written as JSON to widget/widget.json under filesDir.
    assertNull(h.call("widget.update", mapOf("payload" to payload)))
    assertEquals(JSONObject(payload).toString(), File(h.app.filesDir, "widget/widget.json").readText())

    fun card() = widgets.getViewFor(widgetId)
    fun text(id: Int) = card().findViewById<TextView>(id)!!.text.toString()
    // The card is checked only once its score text reads 2 : 1, and the other fields are read
    // after that.
    h.waitUntil { text(R.id.widget_match_score) == "2 : 1" }
    assertEquals("A vs B", text(R.id.widget_match_title))
    // The payload has no badge field, and the badge stays hidden.
    assertEquals(View.GONE, card().findViewById<View>(R.id.widget_badge)!!.visibility)
    // A payload that is not a map gives E_INTERNAL.
    assertEquals("E_INTERNAL", h.call("widget.update", mapOf("payload" to 5)))
  }
}
