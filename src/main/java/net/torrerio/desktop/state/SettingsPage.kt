/*
 * Names the nine settings pages as enum constants, in declaration order.
 */
package net.torrerio.desktop.state

enum class SettingsPage { Usage, Ringtone, Audio, Language, TimeZone, E911, Privacy, Terms, Notices }
