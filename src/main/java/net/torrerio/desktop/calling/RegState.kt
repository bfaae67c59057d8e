/*
 * Registration states the SIP agent reports, which the engine maps one-to-one onto Phone.Online.
 */
package net.torrerio.desktop.calling

enum class RegState { OFF, CONNECTING, REGISTERED, FAILED }
