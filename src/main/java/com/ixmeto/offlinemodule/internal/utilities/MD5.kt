/*
 * Computes a file's MD5 by streaming it through MessageDigest in fixed-size chunks, so the file is
 * never held in memory whole.
 */
package com.ixmeto.offlinemodule.internal.utilities

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Lower-case hex MD5, the form of the server's md5 field.
 */
internal object MD5 {
    fun getMD5(file: File): String = file.inputStream().use { getMD5(it, 8192) }

    fun getMD5(inputStream: InputStream, bufferSize: Int): String {
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(bufferSize)
        var byteCount = inputStream.read(buffer)
        while (byteCount != -1) {
            digest.update(buffer, 0, byteCount)
            byteCount = inputStream.read(buffer)
        }
        // %02x keeps leading zeros, so byte 0x0a gives "0a" and the result is always 32
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
