/*
 * Two helpers for the API. md5Encrypt returns the 32-character lowercase hex digest of the text's
 * UTF-8 bytes. aes128Decrypt turns a Base64 payload back into a UTF-8 string.
 */
package com.valnetro.wyy1.wangluo.okhttp

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

fun md5Encrypt(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

// AES-128/ECB/PKCS5 of Base64 text; null when it can't be decrypted
fun aes128Decrypt(key: String, base64: String): String? = try {
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
    String(cipher.doFinal(Base64.getDecoder().decode(base64)))
} catch (e: Exception) {
    null
}
