package net.torrerio.desktop.calling

/** A mid-call re-offer: answer with a fresh SDP, or null if none could be made. */
internal suspend fun CallEngine.onReOffer(offer: String) {
    val answer = try {
        session?.answerTo(offer)
    } catch (_: Throwable) {
        null
    }
    // A null answer is still passed on so the re-offer always gets a reply.
    ua.answerReOffer(answer)
}
