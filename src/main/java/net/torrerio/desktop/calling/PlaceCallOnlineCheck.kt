/*
 * Tells whether a registration state is ONLINE, the only state that counts.
 */
package net.torrerio.desktop.calling

private fun CallEngine.isOnlineState(state: Phone.Online) = state == Phone.Online.ONLINE
