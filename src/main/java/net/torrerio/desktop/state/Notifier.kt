package net.torrerio.desktop.state

/** Posts a native desktop (OS) notification. */
interface Notifier {
    /**
     * Both strings go straight into the native notification as its title and body text.
     */
    fun post(title: String, body: String)
}
