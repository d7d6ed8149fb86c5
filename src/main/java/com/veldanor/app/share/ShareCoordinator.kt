/*
 * Serves share requests for the bridge and reports bad input as BridgeCallException codes.
 * shareSystem checks the link scheme, joins the text parts into one plain-text message and opens a
 * system chooser on the main thread. shareWechat validates the scene, links and text and checks
 * that the app is installed, then always throws E_UNSUPPORTED.
 */
package com.veldanor.app.share

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.veldanor.app.bridge.BridgeCallSupport
import com.veldanor.app.bridge.MainThreadDispatcher

class ShareCoordinator(context: Context) {
    private val appContext = context.applicationContext

    @Throws(BridgeCallSupport.BridgeCallException::class)
    fun shareSystem(title: String, text: String?, url: String, imageUrl: String?): Map<String, Any> {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            throw BridgeCallSupport.BridgeCallException("E_INTERNAL", "分享地址必须为 HTTP/HTTPS 链接")
        }
        val content = buildString {
            append(title)
            if (!text.isNullOrBlank()) {
                append('\n').append(text)
            }
            append('\n').append(url)
            if (!imageUrl.isNullOrBlank()) {
                append('\n').append(imageUrl)
            }
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, content)
        }
        // NEW_TASK is required because the start comes from the application context, not an
        // activity.
        val chooser = Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The start is posted and the map returned at once, so "completed" only means the chooser
        // was requested; a failed start is swallowed.
        MainThreadDispatcher.post {
            runCatching { appContext.startActivity(chooser) }
        }
        return linkedMapOf("completed" to true)
    }

    @Throws(BridgeCallSupport.BridgeCallException::class)
    fun shareWechat(scene: String, url: String, title: String, desc: String, thumbUrl: String): Map<String, Any> {
        if (scene != "session" && scene != "timeline") {
            throw BridgeCallSupport.BridgeCallException("E_INTERNAL", "无效的微信分享场景：$scene")
        }
        if (!url.startsWith("https://") || !thumbUrl.startsWith("https://") || title.isBlank() || desc.isBlank()) {
            throw BridgeCallSupport.BridgeCallException("E_INTERNAL", "微信分享链接与文案不合法")
        }
        if (!isWechatInstalled()) {
            throw BridgeCallSupport.BridgeCallException("E_NOT_INSTALLED", "未安装微信客户端")
        }
        // Reached only after every check passes, so valid input still ends in this error.
        throw BridgeCallSupport.BridgeCallException("E_UNSUPPORTED", "当前构建未配置微信开放平台分享 AppID")
    }

    private fun isWechatInstalled(): Boolean {
        return try {
            // A missing package throws NameNotFoundException, which maps to false.
            appContext.packageManager.getPackageInfo("com.tencent.mm", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
