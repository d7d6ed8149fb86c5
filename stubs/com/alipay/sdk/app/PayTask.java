/*
 * Stand-in for the Alipay SDK's PayTask (billing, not available here). payV2 answers as an unpaid
 * order comes back from the cashier: resultStatus 6001, the user left without paying. Only a test
 * may put another answer in `answer`.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
  /** The next payV2 result; unpaid unless a test sets another. */
  public static volatile Map<String, String> answer = unpaid();

  public PayTask(Activity activity) {}

  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    return new HashMap<>(answer);
  }

  public static Map<String, String> unpaid() {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "6001");
    result.put("memo", "用户中途取消");
    return result;
  }
}
