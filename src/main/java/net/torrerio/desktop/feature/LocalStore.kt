package net.torrerio.desktop.feature

import androidx.compose.runtime.staticCompositionLocalOf
import net.torrerio.desktop.state.Store

/** The app's one [Store], provided at the root; there is no sensible default. */
val LocalStore = staticCompositionLocalOf<Store> { error("LocalStore is not provided") }
