package com.evvelin.xcertplay.transport

/**
 * Source of iAP2 location data.
 */
interface Iap2LocationProvider : AutoCloseable {
    /** Location component ids offered by default. */
    @Throws(InterruptedException::class)
    fun supportedComponents(): Set<Int> = setOf(1, 2)

    /**
     * Defaults to a full start.
     */
    fun prewarm(): Boolean = start()

    fun start(): Boolean
    fun onRequested(components: Set<Int>) = Unit
    fun latestNmea(): String?
    fun stop()

    /**
     * Closing just calls stop, so a use block stops the provider.
     */
    override fun close() = stop()
}
