/*
 * Unpacks an NPL1 frame in a fixed order: size, magic, version and reserved byte are checked, then
 * the big-endian key length must equal the private key's modulus byte length. After that, the
 * AES-256 key is unwrapped with RSA-OAEP (SHA-256, MGF1-SHA256) and the playlist is decrypted with
 * AES-GCM. readBounded separately reads a stream into memory under a hard byte limit. Every failed
 * check throws IllegalArgumentException with a short code.
 */
package com.velmevik.main.login

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.PrivateKey
import java.security.interfaces.RSAKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Decoder for the NPL1 playlist frame: a header, an RSA-OAEP wrapped AES-256 key, the GCM IV and
 * the AES-GCM encrypted playlist.
 */
object PlaylistTransferEnvelope {
    const val MAX_PLAYLIST_BYTES = 20971520
    /**
     * The envelope limit is the playlist limit plus the largest header, key, IV and tag: 20971520
     * + 8 + 1024 + 12 + 16 = 20972580.
     */
    const val MAX_ENVELOPE_BYTES = 20972580

    private const val HEADER_BYTES = 8
    private const val MIN_RSA_BYTES = 128
    private const val MAX_RSA_BYTES = 1024
    private const val IV_BYTES = 12
    private const val GCM_TAG_BYTES = 16
    /**
     * The smallest frame that can pass is 8 + 128 + 12 + 16 = 164 bytes.
     */
    private const val MIN_FRAME_BYTES = HEADER_BYTES + MIN_RSA_BYTES + IV_BYTES + GCM_TAG_BYTES
    private val MAGIC = byteArrayOf('N'.code.toByte(), 'P'.code.toByte(), 'L'.code.toByte(), '1'.code.toByte())

    /** Reads at most [maximumBytes]; exceeding the limit throws. */
    fun readBounded(input: InputStream, maximumBytes: Int): ByteArray {
        require(maximumBytes >= 0) { "response_limit" }
        // The initial capacity is capped at the buffer size, so a large limit does not allocate up
        // front.
        val output = ByteArrayOutputStream(minOf(maximumBytes, 16384))
        val buffer = ByteArray(16384)
        var total = 0
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // Zero-length reads are skipped, and only end of stream (-1) stops the loop.
            if (count == 0) continue
            // The size is checked before writing, so an oversized chunk is never buffered; for
            // example, with a limit of 10, a total of 8 and a read of 3, it throws.
            require(count <= maximumBytes - total) { "response_size" }
            output.write(buffer, 0, count)
            total += count
        }
        return output.toByteArray()
    }

    fun decrypt(privateKey: PrivateKey, frame: ByteArray): ByteArray {
        require(frame.size in MIN_FRAME_BYTES..MAX_ENVELOPE_BYTES) { "npl1_size" }
        require(frame.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) { "npl1_magic" }
        require(frame[4].toInt() and 0xff == 1) { "npl1_version" }
        require(frame[5].toInt() and 0xff == 0) { "npl1_reserved" }
        // For example, bytes 6 and 7 of 0x01 0x00 give 256, which fits a 2048-bit key.
        val rsaLength = ((frame[6].toInt() and 0xff) shl 8) or (frame[7].toInt() and 0xff)
        require(rsaLength in MIN_RSA_BYTES..MAX_RSA_BYTES) { "npl1_key_length" }
        val rsaKey = privateKey as? RSAKey ?: throw IllegalArgumentException("npl1_key_type")
        // (2048 + 7) / 8 = 256 bytes for a 2048-bit modulus.
        val keyBytes = rsaKey.modulus?.let { (it.bitLength() + 7) / 8 }
            ?: throw IllegalArgumentException("npl1_key_type")
        require(rsaLength == keyBytes) { "npl1_key_length" }
        val ivOffset = HEADER_BYTES + rsaLength
        val ciphertextOffset = ivOffset + IV_BYTES
        // With rsaLength 256, the IV starts at 264 and the ciphertext at 276, and at least 16 tag
        // bytes must follow.
        require(ciphertextOffset <= frame.size - GCM_TAG_BYTES) { "npl1_truncated" }

        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(
            Cipher.DECRYPT_MODE,
            privateKey,
            OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT,
            ),
        )
        val dataKey = rsa.doFinal(frame, HEADER_BYTES, rsaLength)
        // Only a 32-byte AES-256 key is accepted.
        require(dataKey.size == 32) { "npl1_aes_key" }
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(dataKey, "AES"),
            GCMParameterSpec(128, frame, ivOffset, IV_BYTES),
        )
        // GCM checks the tag here and throws if the frame was altered.
        val plaintext = aes.doFinal(frame, ciphertextOffset, frame.size - ciphertextOffset)
        require(plaintext.size <= MAX_PLAYLIST_BYTES) { "playlist_size" }
        return plaintext
    }
}
