/*
 * Saves an image from an http(s) URL into the shared Pictures collection through MediaStore.
 * Failures reach the bridge as BridgeCallException codes: a bad URL, a non-image answer or a
 * failed write E_INTERNAL, a failed download E_NETWORK, and before Android 10 a missing storage
 * permission E_PERMISSION_DENIED.
 */
package com.veldanor.app.media

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

class MediaSaveService(context: Context) {
  private val appContext = context.applicationContext

  @Throws(BridgeCallException::class)
  fun saveImage(url: String) {
    if (!url.startsWith("https://") && !url.startsWith("http://")) {
      throw BridgeCallException("E_INTERNAL", "图片地址必须为 HTTP/HTTPS 链接")
    }
    val scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    if (!scoped && appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      throw BridgeCallException("E_PERMISSION_DENIED", "未获得相册写入权限")
    }
    val (mime, bytes) = download(url)
    val resolver = appContext.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, "img_${System.currentTimeMillis()}.${mime.substringAfter('/').replace("jpeg", "jpg")}")
      put(MediaStore.Images.Media.MIME_TYPE, mime)
      if (scoped) {
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        // Hidden from other apps until the bytes are written.
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
    }
    val item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      ?: throw BridgeCallException("E_INTERNAL", "相册不可写")
    try {
      (resolver.openOutputStream(item) ?: throw IOException("no output")).use { it.write(bytes) }
      if (scoped) resolver.update(item, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
    } catch (ex: Exception) {
      runCatching { resolver.delete(item, null, null) }
      throw BridgeCallException("E_INTERNAL", "写入相册失败")
    }
  }

  /** The answer's image mime type and bytes. */
  private fun download(url: String): Pair<String, ByteArray> {
    try {
      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 20_000
      }
      try {
        if (conn.responseCode != HttpURLConnection.HTTP_OK) throw BridgeCallException("E_NETWORK", "下载图片失败：HTTP ${conn.responseCode}")
        val bytes = conn.inputStream.use { it.readBytes() }
        // The declared type, else the one the first bytes show (PNG, JPEG, GIF).
        val mime = conn.contentType.orEmpty().substringBefore(';').trim().lowercase().takeIf { it.startsWith("image/") }
          ?: URLConnection.guessContentTypeFromStream(bytes.inputStream())?.takeIf { it.startsWith("image/") }
          ?: throw BridgeCallException("E_INTERNAL", "地址内容不是图片")
        return mime to bytes
      } finally {
        conn.disconnect()
      }
    } catch (ex: IOException) {
      throw BridgeCallException("E_NETWORK", "下载图片失败")
    }
  }
}
