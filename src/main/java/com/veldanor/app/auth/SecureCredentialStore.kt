/*
 * Keeps an access token, a refresh credential and an expiry time in SharedPreferences, encrypted
 * either by EncryptedSharedPreferences (reached by reflection) or, when that cannot be built, by
 * an AES-GCM key in the Android Keystore. Every public method first runs a lazy, double-checked
 * initialization that picks the store. Once encryptedPrefs is non-null, all reads and writes go
 * there, and the fallback store is only cleared. Writes go through one editor and one apply call.
 * Public methods synchronize on the instance, separately from initLock.
 */
package com.veldanor.app.auth

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureCredentialStore(context: Context) : AuthCredentialStorage {

    companion object {
        private const val ENCRYPTED_PREFS_NAME = "qxz_secure_credentials"
        private const val FALLBACK_PREFS_NAME = "qxz_keystore_credentials"
        private const val KEYSTORE_ALIAS = "com.veldanor.app.auth.master_aes"
        private const val KEY_REFRESH_CREDENTIAL = "refresh_credential"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_EXPIRES_AT = "expires_at"
    }

    private val appContext = context.applicationContext

    /**
     * Stays null when reflective creation fails. Whether it is null after initialization decides
     * the storage path for the object's whole lifetime.
     */
    private var encryptedPrefs: SharedPreferences? = null
    private var fallbackPrefs: SharedPreferences? = null

    /**
     * Volatile so that the unlocked first check in ensureInitialized sees the fields written
     * inside the lock by another thread.
     */
    @Volatile
    private var initialized: Boolean = false
    private val initLock = Any()

    /**
     * Warm up storage (Keystore + SharedPreferences init). Safe to call from a background thread.
     */
    fun warmUp() {
        ensureInitialized()
    }

    private fun ensureInitialized() {
        if (initialized) return
        synchronized(initLock) {
            // The second check stops two threads that both passed the unlocked check from building
            // the stores twice.
            if (initialized) return
            encryptedPrefs = createEncryptedPrefsIfAvailable(appContext)
            fallbackPrefs = appContext.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
            initialized = true
        }
    }

    @Synchronized
    override fun saveCredentials(accessToken: String, refreshCredential: String, expiresAt: Long) {
        // The expiry is stored as a decimal string, e.g. 90000L becomes "90000".
        // readAccessSnapshot parses it back with toLongOrNull.
        writeBatch(
            linkedMapOf(
                KEY_REFRESH_CREDENTIAL to refreshCredential,
                KEY_ACCESS_TOKEN to accessToken,
                KEY_EXPIRES_AT to expiresAt.toString(),
            ),
        )
    }

    @Synchronized
    override fun updateRotatedCredentials(accessToken: String, newRefreshCredential: String?, expiresAt: Long) {
        val entries = LinkedHashMap<String, String>(3)
        // A null or blank new refresh credential leaves the stored one in place. The access token
        // and expiry are always overwritten.
        if (!newRefreshCredential.isNullOrBlank()) {
            entries[KEY_REFRESH_CREDENTIAL] = newRefreshCredential
        }
        entries[KEY_ACCESS_TOKEN] = accessToken
        entries[KEY_EXPIRES_AT] = expiresAt.toString()
        writeBatch(entries)
    }

    @Synchronized
    override fun readRefreshCredential(): String? = getDecrypted(KEY_REFRESH_CREDENTIAL)

    @Synchronized
    override fun readAccessSnapshot(): Map<String, Any>? {
        // Returns null if the token is missing or blank, or if the expiry is missing or not a
        // number, so callers never receive a snapshot with only one field.
        val accessToken = getDecrypted(KEY_ACCESS_TOKEN)?.takeIf { it.isNotBlank() } ?: return null
        val expiresAt = getDecrypted(KEY_EXPIRES_AT)?.toLongOrNull() ?: return null
        return linkedMapOf(
            "accessToken" to accessToken,
            "expiresAt" to expiresAt,
        )
    }

    @Synchronized
    override fun readAccessTokenOnly(): String? = getDecrypted(KEY_ACCESS_TOKEN)?.takeIf { it.isNotBlank() }

    @Synchronized
    override fun clear() {
        ensureInitialized()
        // Both stores are cleared, regardless of which one holds data.
        encryptedPrefs?.edit()?.clear()?.apply()
        fallbackPrefs?.edit()?.clear()?.apply()
    }

    private fun writeBatch(entries: Map<String, String>) {
        // An empty batch returns before any initialization or editor work.
        if (entries.isEmpty()) return
        ensureInitialized()
        encryptedPrefs?.let { prefs ->
            val editor = prefs.edit()
            entries.forEach { (k, v) -> editor.putString(k, v) }
            editor.apply()
            // Non-local return from writeBatch, so the fallback store is never written while
            // encrypted prefs exist.
            return
        }

        // Without EncryptedSharedPreferences, values are encrypted with the Keystore key before storing
        val fallback = fallbackPrefs ?: return
        val editor = fallback.edit()
        entries.forEach { (k, v) -> editor.putString(k, encryptWithKeyStore(v)) }
        editor.apply()
    }

    private fun encryptWithKeyStore(plainText: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a fresh one on each call; it is read back
        // through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateHardwareSecretKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val encrypted = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        val data = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        // NO_WRAP base64 output never contains a colon, so the first colon reliably splits the IV
        // from the ciphertext.
        return "$iv:$data"
    }

    private fun getDecrypted(key: String): String? {
        ensureInitialized()
        encryptedPrefs?.let { return it.getString(key, null) }
        // Fallback payload format: base64(iv) + ":" + base64(ciphertext)
        val payload = fallbackPrefs?.getString(key, null) ?: return null
        val separator = payload.indexOf(':')
        // Covers both a missing colon (-1) and an empty IV part (0).
        if (separator <= 0) return null
        // Any decoding, key or authentication-tag failure yields null, the same as an absent
        // value.
        return runCatching {
            val iv = Base64.decode(payload.substring(0, separator), Base64.NO_WRAP)
            val cipherText = Base64.decode(payload.substring(separator + 1), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length must match the one the encryption produced, or doFinal fails
            // and the value reads as null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateHardwareSecretKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(cipherText), StandardCharsets.UTF_8)
        }.getOrNull()
    }

    private fun getOrCreateHardwareSecretKey(): SecretKey {
        // AndroidKeyStore must be loaded with a null parameter before its entries can be queried.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is reused under a fixed alias, so values written in earlier runs can still be
        // decrypted. A new key is generated only when the alias has no secret key.
        val existing = ks.getKey(KEYSTORE_ALIAS, null) as? SecretKey
        if (existing != null) return existing

        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(spec)
        return generator.generateKey()
    }

    // Uses androidx.security.crypto via reflection; returns null when it is missing or fails
    private fun createEncryptedPrefsIfAvailable(context: Context): SharedPreferences? {
        // Any missing class, missing method or exception thrown during creation becomes null,
        // which routes all storage to the Keystore fallback.
        return runCatching {
            val masterKeyBuilderClass = Class.forName("androidx.security.crypto.MasterKey\$Builder")
            val keySchemeClass = Class.forName("androidx.security.crypto.MasterKey\$KeyScheme")
            val builder = masterKeyBuilderClass.getConstructor(Context::class.java).newInstance(context)
            // Enum constants are looked up by name because the enum types are only available as
            // Class objects here.
            val keySchemeValue = java.lang.Enum.valueOf(
                keySchemeClass as Class<out Enum<*>>,
                "AES256_GCM",
            )
            masterKeyBuilderClass.getMethod("setKeyScheme", keySchemeClass).invoke(builder, keySchemeValue)
            val masterKey = masterKeyBuilderClass.getMethod("build").invoke(builder)

            val esClass = Class.forName("androidx.security.crypto.EncryptedSharedPreferences")
            val prefKeyEncClass = Class.forName("androidx.security.crypto.EncryptedSharedPreferences\$PrefKeyEncryptionScheme")
            val prefValueEncClass = Class.forName("androidx.security.crypto.EncryptedSharedPreferences\$PrefValueEncryptionScheme")
            val keyEnc = java.lang.Enum.valueOf(prefKeyEncClass as Class<out Enum<*>>, "AES256_SIV")
            val valueEnc = java.lang.Enum.valueOf(prefValueEncClass as Class<out Enum<*>>, "AES256_GCM")
            // create is static, so it is invoked with a null receiver. Its result is cast to
            // SharedPreferences below.
            val result = esClass.getMethod(
                "create",
                Context::class.java,
                String::class.java,
                Class.forName("androidx.security.crypto.MasterKey"),
                prefKeyEncClass,
                prefValueEncClass,
            ).invoke(null, context, ENCRYPTED_PREFS_NAME, masterKey, keyEnc, valueEnc)

            result as SharedPreferences
        }.getOrNull()
    }
}
