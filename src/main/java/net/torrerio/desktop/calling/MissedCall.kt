package net.torrerio.desktop.calling

/** An incoming call the remote side ended before it was answered, unless it was taken elsewhere. */
fun missedCall(outgoing: Boolean, phase: Phone.Phase, reason: EndReason): Boolean =
    !outgoing && phase == Phone.Phase.INCOMING && reason.byRemote && reason.detail != SipUserAgent.ELSEWHERE
