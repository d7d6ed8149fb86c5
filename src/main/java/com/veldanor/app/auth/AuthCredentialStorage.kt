/*
 * What AuthRefreshClient needs of a credential store: save a session, store rotated credentials,
 * read the refresh credential and the access snapshot, and clear everything.
 */
package com.veldanor.app.auth

interface AuthCredentialStorage {
  fun saveCredentials(accessToken: String, refreshCredential: String, expiresAt: Long)

  /** A null or blank new refresh credential keeps the stored one. */
  fun updateRotatedCredentials(accessToken: String, newRefreshCredential: String?, expiresAt: Long)

  fun readRefreshCredential(): String?

  /** accessToken and expiresAt, or null when no session is stored. */
  fun readAccessSnapshot(): Map<String, Any>?

  fun readAccessTokenOnly(): String?

  fun clear()
}
