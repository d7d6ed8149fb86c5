/*
 * Bridges payment calls to the Alipay and WeChat SDKs purely through reflection, so the app builds
 * and runs whether or not either SDK is linked. The availability checks only probe whether the
 * classes are present. The invoke methods repeat that lookup and turn every missing class, absent
 * client or reflective failure into a BridgeCallException carrying a code: E_UNSUPPORTED,
 * E_NOT_INSTALLED or E_PAY_FAILED. A WeChat payment only sends the request; its outcome arrives
 * later as an Intent, which extractWechatErrCode reads.
 */
package com.veldanor.app.pay.vendor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.veldanor.app.bridge.BridgeCallSupport

/**
 * 厂商 SDK 适配层：
 * - 通过反射调用支付宝 / 微信 SDK。
 */
class PaymentSdkAdapter(context: Context) {
    /**
     * The application context is kept instead of the passed one, so the adapter never holds on to
     * an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * 当前构建是否集成了支付宝 SDK。
     */
    fun isAlipaySdkAvailable(): Boolean {
        return try {
            // Passing false loads the class without running its static initializers, and
            // LinkageError covers a class that is present but cannot be linked.
            Class.forName(ALIPAY_TASK_CLASS, false, javaClass.classLoader)
            true
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: LinkageError) {
            false
        }
    }

    /**
     * 当前构建是否集成了微信 SDK。
     */
    fun isWechatSdkAvailable(): Boolean {
        return try {
            val loader = javaClass.classLoader
            // Both classes must resolve; if either is missing, the SDK counts as unavailable.
            Class.forName(WECHAT_API_FACTORY_CLASS, false, loader)
            Class.forName(WECHAT_PAY_REQ_CLASS, false, loader)
            true
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: LinkageError) {
            false
        }
    }

    /**
     * 判断微信客户端是否已安装。
     */
    fun isWechatInstalled(): Boolean {
        return try {
            // Flags of 0 ask for no extra package details, since only whether the lookup succeeds
            // matters.
            appContext.packageManager.getPackageInfo(WECHAT_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * 调起支付宝支付。
     *
     * @return result map，包含 `resultStatus` 和 `memo`
     */
    @Throws(BridgeCallSupport.BridgeCallException::class)
    fun invokeAlipay(activity: Activity, orderStr: String): Map<String, String> {
        val payTaskClass = try {
            // Only ClassNotFoundException maps to E_UNSUPPORTED here; any later reflective failure
            // falls into the E_PAY_FAILED branch below.
            Class.forName(ALIPAY_TASK_CLASS)
        } catch (e: ClassNotFoundException) {
            throw BridgeCallSupport.BridgeCallException("E_UNSUPPORTED", "当前构建尚未集成支付宝客户端 SDK")
        }

        try {
            val payTask = payTaskClass.getConstructor(Activity::class.java).newInstance(activity)
            val payMethod = payTaskClass.getMethod("payV2", String::class.java, Boolean::class.javaPrimitiveType)
            val payResult = payMethod.invoke(payTask, orderStr, true)
            // A result that is not a map is treated as empty, so the caller always gets both keys:
            // a missing status becomes "4000" and a missing memo an empty string, in a map that
            // keeps insertion order.
            val rawMap = payResult as? Map<String, String> ?: emptyMap()
            return linkedMapOf(
                "resultStatus" to (rawMap["resultStatus"] ?: "4000"),
                "memo" to (rawMap["memo"] ?: ""),
            )
        } catch (ex: Exception) {
            throw BridgeCallSupport.BridgeCallException("E_PAY_FAILED", "调起支付宝支付异常：${ex.message ?: "unknown"}")
        }
    }

    /**
     * 调起微信支付。
     */
    @Throws(BridgeCallSupport.BridgeCallException::class)
    fun invokeWechatPay(
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timestamp: String,
        sign: String,
    ) {
        // This runs before any reflection, so a device without the client reports E_NOT_INSTALLED
        // even when the SDK is absent.
        if (!isWechatInstalled()) {
            throw BridgeCallSupport.BridgeCallException("E_NOT_INSTALLED", "当前设备未安装微信客户端")
        }

        val apiFactoryClass = try {
            Class.forName(WECHAT_API_FACTORY_CLASS)
        } catch (e: ClassNotFoundException) {
            throw BridgeCallSupport.BridgeCallException("E_UNSUPPORTED", "当前构建尚未集成微信开放平台 SDK")
        }

        try {
            val createApi = apiFactoryClass.getMethod(
                "createWXAPI",
                Context::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
            )
            // The receiver is null because createWXAPI is invoked as a static method.
            val api = createApi.invoke(null, appContext, appId, true)

            val iWxApiClass = Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI")
            iWxApiClass.getMethod("registerApp", String::class.java).invoke(api, appId)

            // A null or non-Boolean result counts as installed, so only an explicit false stops
            // the payment here.
            val installed = iWxApiClass.getMethod("isWXAppInstalled").invoke(api) as? Boolean ?: true
            if (!installed) {
                throw BridgeCallSupport.BridgeCallException("E_NOT_INSTALLED", "未检测到微信客户端")
            }

            val payReqClass = Class.forName(WECHAT_PAY_REQ_CLASS)
            val payReq = payReqClass.getConstructor().newInstance()
            payReqClass.getField("appId").set(payReq, appId)
            payReqClass.getField("partnerId").set(payReq, partnerId)
            payReqClass.getField("prepayId").set(payReq, prepayId)
            payReqClass.getField("packageValue").set(payReq, packageValue)
            payReqClass.getField("nonceStr").set(payReq, nonceStr)
            payReqClass.getField("timeStamp").set(payReq, timestamp)
            payReqClass.getField("sign").set(payReq, sign)

            val baseReqClass = Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq")
            // The method is looked up with BaseReq as its parameter type, because getMethod
            // matches declared types exactly and would not find sendReq under PayReq. A result
            // that is not a Boolean counts as not sent.
            val sent = iWxApiClass.getMethod("sendReq", baseReqClass).invoke(api, payReq) as? Boolean ?: false
            if (!sent) {
                throw BridgeCallSupport.BridgeCallException("E_PAY_FAILED", "微信支付请求发送失败")
            }
        } catch (ex: BridgeCallSupport.BridgeCallException) {
            // The exception is rethrown unchanged so that codes raised inside the try keep their
            // code and are not rewrapped as E_PAY_FAILED by the next catch.
            throw ex
        } catch (ex: Exception) {
            throw BridgeCallSupport.BridgeCallException("E_PAY_FAILED", "调起微信支付异常：${ex.message ?: "unknown"}")
        }
    }

    /**
     * 提取微信回调错误码。
     * 当前优先读取 `_wxapi_baseresp_errcode`，不存在再读取 `errCode`。
     */
    fun extractWechatErrCode(intent: Intent?): Int {
        if (intent == null) {
            return -1
        }
        // The errCode lookup serves as the default for the first one. With neither extra present
        // the result is -1, and with only errCode=0 present it is 0.
        return intent.getIntExtra("_wxapi_baseresp_errcode", intent.getIntExtra("errCode", -1))
    }

    companion object {
        /**
         * Class names are held as strings, so nothing here refers to SDK types at compile time.
         */
        private const val WECHAT_PACKAGE = "com.tencent.mm"
        private const val ALIPAY_TASK_CLASS = "com.alipay.sdk.app.PayTask"
        private const val WECHAT_PAY_REQ_CLASS = "com.tencent.mm.opensdk.modelpay.PayReq"
        private const val WECHAT_API_FACTORY_CLASS = "com.tencent.mm.opensdk.openapi.WXAPIFactory"
    }
}
