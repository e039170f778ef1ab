/*
 * Seals byte payloads with AES-256-GCM under a 32-byte key, producing one line of base64 holding a
 * random 12-byte nonce, then the ciphertext and its 16-byte tag. open reverses seal after checking
 * the key size, the text length, the base64 form and the decoded size. Both directions feed the
 * same fixed associated data before doFinal, so an envelope opens only with that data and the
 * matching key. Every rejection in open surfaces as an IllegalArgumentException carrying a short
 * code. It also issues random base64url browser tokens and checks their shape.
 */
package com.velmevik.main.webeditor

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM browser payload envelope. */
internal object WebEditorEnvelope {
  const val KEY_BYTES: Int = 32
  const val MAX_ENVELOPE_BYTES: Int = 2097152

  private const val IV_BYTES: Int = 12
  private const val TAG_BITS: Int = 128
  private const val TAG_BYTES: Int = TAG_BITS / 8
  /**
   * 2097152 − 12 − 16 = 2097124, the largest plaintext whose sealed envelope still fits
   * MAX_ENVELOPE_BYTES.
   */
  const val MAX_PLAINTEXT_BYTES: Int = MAX_ENVELOPE_BYTES - IV_BYTES - TAG_BYTES
  private const val MIN_ENVELOPE_BYTES: Int = IV_BYTES + TAG_BYTES + 1
  /**
   * Padded base64 length of the minimum envelope: (29 + 2) / 3 * 4 = 40 characters; the maximum
   * works out to 2796204.
   */
  private const val MIN_ENVELOPE_BASE64_CHARS: Int = (MIN_ENVELOPE_BYTES + 2) / 3 * 4
  private const val MAX_ENVELOPE_BASE64_CHARS: Int = (MAX_ENVELOPE_BYTES + 2) / 3 * 4
  private const val TRANSFORMATION: String = "AES/GCM/NoPadding"
  private const val TOKEN_BYTES: Int = 32
  /**
   * 32 random bytes are 256 bits, which need 43 six-bit characters once padding is dropped.
   */
  private const val TOKEN_CHARS: Int = 43
  private val TOKEN_ALPHABET: Set<Char> = (('A'..'Z') + ('a'..'z') + ('0'..'9') + listOf('-', '_')).toHashSet()
  private val AAD: ByteArray = "NicePlayer editor v1".toByteArray(StandardCharsets.UTF_8)
  private val random: SecureRandom = SecureRandom()

  /** Returns a fresh random session key. */
  fun generateKey(): ByteArray {
    return ByteArray(KEY_BYTES).also(random::nextBytes)
  }

  /** Encrypts [plaintext] into `base64(iv || ciphertext || tag)`. */
  fun seal(plaintext: ByteArray, key: ByteArray): String {
    require(key.size == KEY_BYTES) { "key_size" }
    require(plaintext.isNotEmpty()) { "plaintext_empty" }
    require(plaintext.size <= MAX_PLAINTEXT_BYTES) { "plaintext_size" }
    // A fresh nonce for each call, because reusing a nonce under one GCM key breaks both
    // confidentiality and authentication.
    val nonce = ByteArray(IV_BYTES).also(random::nextBytes)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(
      Cipher.ENCRYPT_MODE,
      SecretKeySpec(key, "AES"),
      GCMParameterSpec(TAG_BITS, nonce),
    )
    cipher.updateAAD(AAD)
    val ciphertextAndTag = cipher.doFinal(plaintext)
    val envelope = ByteArray(nonce.size + ciphertextAndTag.size)
    nonce.copyInto(envelope, 0)
    ciphertextAndTag.copyInto(envelope, nonce.size)
    return Base64.encodeToString(envelope, Base64.NO_WRAP)
  }

  /** Decrypts and authenticates an `iv || ciphertext || tag` envelope. */
  fun open(envelope: String, key: ByteArray): ByteArray {
    require(key.size == KEY_BYTES) { "key_size" }
    // Cheap length bounds run before decoding, so oversized input is rejected without allocating
    // for it.
    require(envelope.length in MIN_ENVELOPE_BASE64_CHARS..MAX_ENVELOPE_BASE64_CHARS) {
      "envelope_length"
    }
    val bytes =
      try {
        Base64.decode(envelope, Base64.NO_WRAP)
      } catch (_: IllegalArgumentException) {
        throw IllegalArgumentException("envelope_base64")
      }
    // Checked again after decoding, since non-multiple-of-four or otherwise unusual text can
    // decode to a different size than its length implies.
    require(bytes.size in MIN_ENVELOPE_BYTES..MAX_ENVELOPE_BYTES) { "envelope_size" }
    val nonce = bytes.copyOfRange(0, IV_BYTES)
    val ciphertextAndTag = bytes.copyOfRange(IV_BYTES, bytes.size)
    return try {
      Cipher.getInstance(TRANSFORMATION).run {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        updateAAD(AAD)
        doFinal(ciphertextAndTag)
      }
    } catch (_: GeneralSecurityException) {
      throw IllegalArgumentException("envelope_auth")
    }
  }

  /** Random unpadded base64url session credential. */
  fun generateBrowserToken(): String {
    val bytes = ByteArray(TOKEN_BYTES).also(random::nextBytes)
    return Base64.encodeToString(
      bytes,
      Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
    )
  }

  /** Token shape check. */
  fun isValidBrowserToken(value: String): Boolean {
    // Checks only length and alphabet, so any 43 base64url characters pass, not just tokens this
    // object issued.
    return value.length == TOKEN_CHARS && value.all { it in TOKEN_ALPHABET }
  }
}
