/*
 * The activity WeChat opens at <applicationId>.wxapi.WXPayEntryActivity with a payment's result:
 * hands the intent to the payment coordinator and closes at once.
 */
package com.veldanor.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.veldanor.app.pay.PaymentCoordinator

class WXPayEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    PaymentCoordinator.dispatchWechatEntryIntent(intent)
    finish()
  }
}
