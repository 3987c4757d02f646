/*
 * Checks a GIF file's structure and limits and returns its size, frame count and total duration.
 * Each frame's delay comes from the control extension that precedes it. The scan stops at the
 * trailer, and malformed, truncated or oversized input throws instead of returning.
 */
package dev.melvetix.repika.data.media

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.ranges.coerceAtLeast

internal fun inspectGif(file: File): GifInfo = RandomAccessFile(file, "r").use { raf ->
    fun u8() = raf.readUnsignedByte()
    // Little-endian: the bytes 0x34 and 0x12 give 0x1234.
    fun u16() = u8() or (u8() shl 8)
    fun skip(n: Int) {
        if (n < 0 || raf.filePointer + n > raf.length()) throw IOException("GIF incompleto.")
        raf.seek(raf.filePointer + n)
    }
    val header = ByteArray(6).also(raf::readFully).toString(Charsets.US_ASCII)
    require(header == "GIF87a" || header == "GIF89a") { "GIF no compatible." }
    val width = u16(); val height = u16(); val packed = u8(); skip(2)
    require(width in 1..1280 && height in 1..1280) { "El GIF admite hasta 1280px por lado." }
    // The low three bits set the table size. A value of 7 means 256 entries of 3 bytes, so 768
    // bytes are skipped.
    if (packed and 0x80 != 0) skip(3 * (1 shl ((packed and 0x07) + 1)))

    var frames = 0
    var durationMs = 0L
    var pendingDelay = 100L
    val info: GifInfo
    while (true) when (val block = u8()) {
        0x21 -> {
            val label = u8()
            if (label == 0xF9) {
                // Delay is in hundredths of a second: 5 becomes 50 ms, and 1 is raised to 20 ms.
                require(u8() == 4); skip(1); pendingDelay = (u16() * 10L).coerceAtLeast(20); skip(1); require(u8() == 0)
            } else while (true) { val n = u8(); if (n == 0) break; skip(n) }
        }
        0x2C -> {
            val left = u16(); val top = u16(); val w = u16(); val h = u16(); val image = u8()
            require(w > 0 && h > 0 && left + w <= width && top + h <= height) { "Dimensiones de GIF inválidas." }
            if (image and 0x80 != 0) skip(3 * (1 shl ((image and 0x07) + 1)))
            require(u8() in 2..8)
            while (true) { val n = u8(); if (n == 0) break; skip(n) }
            frames += 1
            durationMs += pendingDelay
            // A 1280x1280 GIF passes the pixel budget at 109 frames and fails at 110.
            require(frames <= 240 && durationMs <= 30_000L && width * height.toLong() * frames <= 180_000_000L) {
                "El GIF supera 240 frames, 30 segundos o el límite de complejidad."
            }
            pendingDelay = 100
        }
        0x3B -> { require(frames > 0); info = GifInfo(width, height, frames, durationMs); break }
        else -> throw IOException("GIF inválido o incompleto.")
    }
    info
}
