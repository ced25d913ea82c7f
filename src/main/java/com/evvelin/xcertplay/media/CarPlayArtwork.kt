/*
 * Pairs a file transfer id with a byte array of artwork data.
 */
package com.evvelin.xcertplay.media

class CarPlayArtwork(
    val fileTransferId: Int,
    val data: ByteArray,
)
