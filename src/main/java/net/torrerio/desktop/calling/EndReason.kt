package net.torrerio.desktop.calling

/** Why a call ended: SIP code, whether the remote side ended it, and optional detail. */
data class EndReason(val code: Int, val byRemote: Boolean, val detail: String = "")
