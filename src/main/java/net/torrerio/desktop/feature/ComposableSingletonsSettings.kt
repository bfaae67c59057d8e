package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T_609ORrk
import net.torrerio.desktop.ui.bold
import net.torrerio.desktop.ui.tr

// Shared composable lambdas for the settings screen: section captions and the time zone pane title.
object `ComposableSingletons$SettingsKt` {
    /**
     * Each caption is drawn at size 10 in Pal.ink3, bold, with 1 passed where the other captions
     * also pass 1. Keep the five captions matching so the sections look the same.
     */
    internal val lambda_1: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(861968998, false) { _: ColumnScope, composer: Composer, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping) {
            T_609ORrk(tr("s_general", composer, 6), 10, Pal.ink3, bold, null, 1, null, 0, 0f, composer, 3462, 488)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * The integer key is the group identity for this lambda and must stay distinct from the other
     * keys here.
     */
    internal val lambda_2: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-99612123, false) { _: ColumnScope, composer: Composer, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping) {
            T_609ORrk(tr("s_wallets", composer, 6), 10, Pal.ink3, bold, null, 1, null, 0, 0f, composer, 3462, 488)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_3: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1685147086, false) { _: ColumnScope, composer: Composer, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping) {
            T_609ORrk(tr("s_tx", composer, 6), 10, Pal.ink3, bold, null, 1, null, 0, 0f, composer, 3462, 488)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_4: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-959683411, false) { _: ColumnScope, composer: Composer, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping) {
            T_609ORrk(tr("s_advanced", composer, 6), 10, Pal.ink3, bold, null, 1, null, 0, 0f, composer, 3462, 488)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_5: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(690453388, false) { _: ColumnScope, composer: Composer, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping) {
            T_609ORrk(tr("s_about", composer, 6), 10, Pal.ink3, bold, null, 1, null, 0, 0f, composer, 3462, 488)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * The title sits in a RowScope, unlike the ColumnScope captions above.
     */
    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(509529643, false) { _: RowScope, composer: Composer, changed: Int ->
        if (changed and 0x11 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                // The key passed here matches the composableLambdaInstance key so the trace event
                // names this lambda.
                traceEventStart(509529643, changed, -1,
                        "net.torrerio.desktop.feature.ComposableSingletons\$SettingsKt.lambda-6.<anonymous> (Settings.kt:511)")
            }
            // The pane title uses size 16 and Pal.ink, larger and darker than the section
            // captions.
            T_609ORrk(tr("tz_title", composer, 6), 16, Pal.ink, bold, null, 1, null, 0, 0f, composer, 200112, 464)
            // The end event runs only under the same condition as the start event, so trace events
            // stay paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>
}
