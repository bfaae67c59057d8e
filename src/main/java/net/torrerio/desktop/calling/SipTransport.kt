/*
 * Opens SIP connections by URL and reports open, incoming text and closure through Events
 * callbacks.
 */
package net.torrerio.desktop.calling

interface SipTransport {
    fun open(url: String, events: Events): SipSocket

    /** Connection callbacks. */
    interface Events {
        fun onOpen()
        fun onMessage(text: String)
        fun onClosed(why: String)
    }
}
