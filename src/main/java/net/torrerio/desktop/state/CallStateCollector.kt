package net.torrerio.desktop.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import net.torrerio.desktop.calling.Phone

internal class CallStateCollector(
    private val store: Store,
    private val scope: CoroutineScope,
) : FlowCollector<Phone.Ui?> {
    private var last: Phone.Ui? = null

    override suspend fun emit(value: Phone.Ui?) {
        // Only the transition into ENDED counts, so repeated ENDED emissions don't record or
        // refresh twice.
        if (value?.phase == Phone.Phase.ENDED && last?.phase != Phone.Phase.ENDED) {
            // call ended: record a missed call, then refresh the call list twice and usage once
            if (value.missed) store.missed(value)
            // Launched in the given scope so the delayed refreshes don't hold up this collector.
            scope.launch {
                delay(1500)
                store.refreshCalls()
                delay(4000)
                store.refreshCalls(); store.refreshUsage()
            }
        }
        // a new live call that isn't ringing in shows the call view
        if (value != null && value.phase != Phone.Phase.ENDED &&
            last?.id != value.id && value.phase != Phone.Phase.INCOMING
        ) store.nav.showCall = true
        // Remembered after both checks, which compare against the previous value.
        last = value
    }
}
