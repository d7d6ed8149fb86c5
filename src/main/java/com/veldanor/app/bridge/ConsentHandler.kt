/*
 * Handles the privacy-policy consent call. It validates the params, reads a non-empty version and
 * records it through ConsentManager, all on the calling thread, so the reply is sent before
 * handleAccept returns.
 */
package com.veldanor.app.bridge

import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import com.veldanor.app.bridge.BridgeCallSupport.BridgeReplyPort
import com.veldanor.app.bridge.BridgeCallSupport.requireNonEmptyString
import com.veldanor.app.bridge.BridgeCallSupport.validateCallParams
import com.veldanor.app.consent.ConsentManager

/**
 * `consent.accept` 的执行体：同步记录隐私政策同意的版本并直接回复。
 */
class ConsentHandler(
    private val consentManager: ConsentManager,
) {
    fun handleAccept(params: Any?, reply: BridgeReplyPort) {
        try {
            // The method name is fixed because this handler serves only consent.accept.
            validateCallParams("consent.accept", params)
            val p = params as Map<String, Any>
            val version = requireNonEmptyString(p, "version")
            consentManager.accept(version)
            reply.resolveNull()
        } catch (ex: BridgeCallException) {
            reply.rejectException(ex)
        } catch (ex: Exception) {
            // Failures other than bridge validation errors, such as a failing accept, get a fixed
            // E_INTERNAL reply.
            reply.rejectError("E_INTERNAL", "记录隐私政策同意状态失败")
        }
    }
}
