package net.torrerio.desktop.state

/** Popups over the whole window. */
enum class Popup { SwitchNumber, DefaultNumber, SignOut, Forgot }
