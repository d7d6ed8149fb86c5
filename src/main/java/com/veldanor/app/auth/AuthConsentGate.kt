/*
 * What the auth code needs of the privacy consent: the install device id once consented, and a
 * gate that refuses a capability before consent.
 */
package com.veldanor.app.auth

import com.veldanor.app.bridge.BridgeCallSupport

interface AuthConsentGate {
  /** The install device id, or "" before consent. */
  fun deviceIdIfConsented(): String

  /** Throws E_PERMISSION_DENIED before consent. */
  @Throws(BridgeCallSupport.BridgeCallException::class)
  fun ensureConsented(capability: String)
}
