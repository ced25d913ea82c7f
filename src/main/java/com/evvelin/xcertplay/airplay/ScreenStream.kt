package com.evvelin.xcertplay.airplay

// Hex of at most min(limit, length) leading bytes.
private fun ByteArray.hexPrefix(length: Int, limit: Int = size): String {
    return copyOf(minOf(limit, length)).toHexString()
}

// Reads an unsigned 32-bit little-endian value (returned as a raw Int).
private fun readU32Le(source: ByteArray, offset: Int): Int {
    // Masking with 0xFF stops sign extension; bytes 01 00 00 80 give 0x80000001, a negative Int.
    // Needs offset + 3 inside source.
    return (source[offset].toInt() and 0xFF) or
        ((source[offset + 1].toInt() and 0xFF) shl 8) or
        ((source[offset + 2].toInt() and 0xFF) shl 16) or
        ((source[offset + 3].toInt() and 0xFF) shl 24)
}
