package net.torrerio.desktop.state

import com.torrerio.shared.model.CallLogEntry

/**
 * A run of call-log rows folded into one line. [newest] is the latest call in the run, [count] how many
 * calls it holds.
 */
data class CallRun(val newest: CallLogEntry, val count: Int)
