/* pay.* through the registry, on the Alipay and WeChat stand-ins, which answer unpaid. */
package com.veldanor.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.alipay.sdk.app.PayTask
import com.veldanor.app.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PayTest {
  private val h = BridgeHarness()

  @After fun close() = h.close()

  private fun installWechat() =
    shadowOf(h.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

  @Test fun methodsListWechatOnlyWhenInstalled() {
    // wechat is listed only once com.tencent.mm is installed. Passing params, even an empty map,
    // makes pay.methods fail with E_INTERNAL.
    assertEquals(listOf("alipay"), h.call("pay.methods"))
    installWechat()
    assertEquals(listOf("alipay", "wechat"), h.call("pay.methods"))
    assertEquals("E_INTERNAL", h.call("pay.methods", emptyMap<String, Any>()))
  }

  @Test fun alipayAnswersUnpaidUnlessATestPays() {
    h.consent()
    // PayTask is built on an Activity, so one is attached before paying.
    h.registry.attachActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    val order = mapOf("orderStr" to "out_trade_no=A1&total_amount=6")
    assertEquals("E_CANCELLED", h.call("pay.alipay", order))
    assertEquals("E_INTERNAL", h.call("pay.alipay", mapOf("orderStr" to "")))

    // Status 9000 resolves with PayTask's map unchanged and emits pay.returned with the order
    // string's out_trade_no, A1. The finally block restores the unpaid answer so this static does
    // not carry over into other tests.
    PayTask.answer = mapOf("resultStatus" to "9000", "memo" to "")
    try {
      assertEquals(mapOf("resultStatus" to "9000", "memo" to ""), h.call("pay.alipay", order))
      assertEquals("pay.returned" to mapOf("orderNo" to "A1"), h.events.last())
    } finally {
      PayTask.answer = PayTask.unpaid()
    }
  }

  @Test fun wechatAnswerArrivesThroughTheEntryActivity() {
    h.consent()
    installWechat()
    val params = mapOf("appId" to "wx1", "partnerId" to "p", "prepayId" to "pp", "package" to "Sign=WXPay",
      "nonceStr" to "n", "timestamp" to "1700000000", "sign" to "s", "orderNo" to "VN-2001")
    // Params without sign are rejected.
    assertEquals("E_INTERNAL", h.call("pay.wechat", params - "sign"))
    val call = h.start("pay.wechat", params)

    var answer: Intent? = null
    h.waitUntil { shadowOf(h.app).nextStartedActivity?.also { answer = it } != null }
    assertEquals(WXPayEntryActivity::class.java.name, answer!!.component!!.className)
    // Creating the entry activity from that intent delivers errcode -2, and the activity finishes
    // at once. The pending call then fails with E_CANCELLED, and pay.returned carries orderNo
    // VN-2001.
    val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, answer).create().get()
    assertTrue(entry.isFinishing)
    assertEquals("E_CANCELLED", h.await(call))
    assertEquals("pay.returned" to mapOf("orderNo" to "VN-2001"), h.events.last())
  }

  @Test fun appStorePurchasesAreRefused() {
    // Both app store purchases and restores give E_UNSUPPORTED.
    assertEquals("E_UNSUPPORTED", h.call("pay.iap.purchase", mapOf("productId" to "vip")))
    assertEquals("E_UNSUPPORTED", h.call("pay.iap.restore"))
  }
}
