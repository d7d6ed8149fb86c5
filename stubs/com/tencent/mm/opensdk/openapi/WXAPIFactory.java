/*
 * Stand-in for the WeChat open SDK's WXAPIFactory (billing, not available here). The api it makes
 * answers a PayReq as WeChat does, later and through the app's own activity: an Intent to
 * <applicationId>.wxapi.WXPayEntryActivity carrying _wxapi_baseresp_errcode. The answer is unpaid
 * (-2, the user left the payment); only a test may set another in `payErrCode`.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;

public final class WXAPIFactory {
  /** errCode of the next payment answer; unpaid unless a test sets another. */
  public static volatile int payErrCode = -2;

  private WXAPIFactory() {}

  public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
    Context app = context.getApplicationContext();
    return new IWXAPI() {
      @Override
      public boolean registerApp(String id) {
        return true;
      }

      @Override
      public boolean isWXAppInstalled() {
        try {
          app.getPackageManager().getPackageInfo("com.tencent.mm", 0);
          return true;
        } catch (PackageManager.NameNotFoundException e) {
          return false;
        }
      }

      @Override
      public boolean sendReq(BaseReq req) {
        if (!(req instanceof PayReq)) return false;
        String pkg = app.getPackageName();
        app.startActivity(new Intent()
            .setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
            .putExtra("_wxapi_baseresp_errcode", payErrCode)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
      }
    };
  }
}
