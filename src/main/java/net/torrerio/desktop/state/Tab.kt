/*
 * Defines the five navigation tabs, each with its own key string.
 */
package net.torrerio.desktop.state

/**
 * Reordering entries changes each tab's ordinal.
 */
enum class Tab(val key: String) { Keypad("nav_keypad"), Calls("nav_calls"), Messages("nav_messages"), Contacts("nav_contacts"), Settings("nav_settings") }
