/*
 * Carries out the app-level bridge calls against AppControlService: opening the store, opening
 * settings, checking for updates, asking for a review and tracking analytics. Parameters are
 * validated first on the calling thread. The store, update and analytics work then runs on the
 * injected IO executor, while settings and review run inline. A BridgeCallException is rejected
 * with its own code, and any other failure maps to a fixed code for that operation.
 */
package com.veldanor.app.bridge

import com.veldanor.app.app.AppControlService
import java.util.concurrent.Executor

class AppHandler(
  private val service: AppControlService,
  private val ioExecutor: Executor
) {
  fun dispatch(name: String, params: Any?, reply: BridgeCallSupport.BridgeReplyPort) {
    try {
      // A failed validation rejects the call before any work is queued.
      BridgeCallSupport.validateCallParams(name, params)
    } catch (exception: BridgeCallSupport.BridgeCallException) {
      reply.rejectException(exception)
      return
    }

    when (name) {
      "app.openStore" -> ioExecutor.execute {
        try {
          // A missing or non-string url passes null, which leaves the choice of store link to the
          // service.
          val data = params as? Map<*, *>
          val customUrl = data?.get("url") as? String
          service.openStore(customUrl)
          reply.resolveNull()
        } catch (exception: BridgeCallSupport.BridgeCallException) {
          reply.rejectException(exception)
        } catch (_: Exception) {
          reply.rejectError("E_INTERNAL", "打开应用商店失败")
        }
      }
      "app.openSettings" -> {
        service.openSystemSettings()
        reply.resolveNull()
      }
      "app.update" -> ioExecutor.execute {
        try {
          // 在 IO 线程执行更新检查。
          reply.resolve(service.checkAppUpdate())
        } catch (exception: BridgeCallSupport.BridgeCallException) {
          reply.rejectException(exception)
        } catch (_: Exception) {
          // Any other failure of the check, not only a network error, is reported as E_NETWORK.
          reply.rejectError("E_NETWORK", "检查版本更新失败")
        }
      }
      "review.request" -> {
        service.requestReview()
        reply.resolveNull()
      }
      "analytics.track" -> ioExecutor.execute {
        try {
          @Suppress("UNCHECKED_CAST")
          val data = params as Map<String, Any>
          val event = BridgeCallSupport.requireNonEmptyString(data, "event")
          // props must be present and must be a map. A null value or another type makes the cast
          // throw, and the generic catch then reports it as E_INTERNAL.
          @Suppress("UNCHECKED_CAST")
          service.trackEvent(
            event,
            data["props"] as Map<String, Any?>
          )
          reply.resolveNull()
        } catch (exception: BridgeCallSupport.BridgeCallException) {
          reply.rejectException(exception)
        } catch (_: Exception) {
          reply.rejectError("E_INTERNAL", "上报埋点事件失败")
        }
      }
      else -> reply.rejectError("E_UNSUPPORTED", "未知应用方法：$name")
    }
  }

}
