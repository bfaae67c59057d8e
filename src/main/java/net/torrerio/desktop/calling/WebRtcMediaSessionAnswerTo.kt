/*
 * Suspends until the session's ICE gathering completes, with no timeout.
 */
package net.torrerio.desktop.calling

private suspend fun WebRtcMedia.Session.awaitAnswerGathered() = gathered.await()
