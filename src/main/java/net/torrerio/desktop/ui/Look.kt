package net.torrerio.desktop.ui

/** Global look toggles. */
object Look {
    @Volatile var hover: Boolean = true
}
