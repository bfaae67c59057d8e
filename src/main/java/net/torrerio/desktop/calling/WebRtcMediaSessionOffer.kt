/*
 * Waits on the session's gathered signal, unlike offer(), without a 5 s limit.
 */
package net.torrerio.desktop.calling

private suspend fun WebRtcMedia.Session.awaitOfferGathered() = gathered.await()
