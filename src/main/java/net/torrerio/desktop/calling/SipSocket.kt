package net.torrerio.desktop.calling

/** An open connection produced by a [SipTransport]. */
interface SipSocket {
    /** false = connection no longer usable. */
    fun send(text: String): Boolean

    /** Graceful close. */
    fun close()

    /** Abort immediately. */
    fun cancel()
}
