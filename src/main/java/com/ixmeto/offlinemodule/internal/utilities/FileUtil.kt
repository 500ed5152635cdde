/*
 * Small java.io and java.nio helpers that size, recreate, map and check files and that create or
 * empty directories. Each helper that needs a RandomAccessFile opens its own.
 */
package com.ixmeto.offlinemodule.internal.utilities

import java.io.File
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * 文件是否合法
 */
fun File.isLegalFile() = exists() && isFile && length() > 0

/**
 * 设置文件大小
 */
fun File.setLength(length: Long = 0) {
    // Shrinking truncates the file; growing it leaves the contents of the added bytes undefined.
    RandomAccessFile(this, "rw").use { it.setLength(length) }
}

/**
 * 获取影子文件
 */
fun File.shadow() = File("$canonicalPath.download")

fun File.cleanDirectory(): File {
    // Removes the directory itself too, then recreates it empty.
    deleteRecursively()
    return ensureDirectory()
}

/**
 * Returns this File for chaining, as cleanDirectory does; a path that already exists as a plain
 * file is left as it is.
 */
fun File.ensureDirectory() = apply {
    if (!exists()) {
        mkdirs()
    }
}

/**
 * The caller must close the returned channel, because nothing else keeps a reference to the
 * RandomAccessFile behind it.
 */
fun File.channel(): FileChannel {
    return RandomAccessFile(this, "rw").channel
}

fun File.mappedByteBuffer(position: Long, size: Long): MappedByteBuffer {
    val channel = channel()
    // In READ_WRITE mode, mapping past the end grows the file to position + size.
    val map = channel.map(FileChannel.MapMode.READ_WRITE, position, size)
    // The mapping stays valid after the channel is closed
    channel.closeQuietly()
    return map
}

/**
 * Any existing file is deleted first so createNewFile can succeed. The file is then sized to
 * length bytes.
 */
fun File.recreate(length: Long = 0L) {
    delete()
    if (!createNewFile()) {
        throw IllegalStateException("File create failed!")
    }
    setLength(length)
}
