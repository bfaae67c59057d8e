package net.torrerio.desktop.state

import com.torrerio.shared.model.CallLogEntry
import net.torrerio.desktop.ui.isMissed
import net.torrerio.desktop.ui.isVoicemail
import net.torrerio.desktop.ui.numberKey

// Collapses consecutive entries that belong together into a single run with a count.
fun mergeCalls(calls: List<CallLogEntry>): List<CallRun> {
	val out = ArrayList<CallRun>(calls.size)
	var prev: CallLogEntry? = null
	for (c in calls) {
		val p = prev
		// Compares with the previous entry, not the run's first, so a run keeps growing while each
		// neighbour pair matches.
		if (p != null && together(p, c)) {
			val last = out.last()
			out[out.lastIndex] = last.copy(count = last.count + 1)
		} else out.add(CallRun(c, 1))
		prev = c
	}
	return out
}

// Same peer and line, same missed state, and neither is a voicemail.
private fun together(a: CallLogEntry, b: CallLogEntry): Boolean {
	val who = numberKey(a.peerNumber)
	// Keys shorter than three characters never merge, even with an identical key.
	if (who.length < 3 || who != numberKey(b.peerNumber)) return false
	// A missing line number counts as empty, so two entries without one can still merge.
	if (numberKey(a.lineNumber.orEmpty()) != numberKey(b.lineNumber.orEmpty())) return false
	if (a.isMissed() != b.isMissed()) return false
	if (a.isVoicemail() || b.isVoicemail()) return false
	return true
}
