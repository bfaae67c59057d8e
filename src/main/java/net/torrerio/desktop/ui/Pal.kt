package net.torrerio.desktop.ui

import androidx.compose.ui.graphics.Color

/** The app's colour palette. */
object Pal {
    /**
     * Same value as [dark]; the two are separate names, so changing one leaves the other unchanged.
     */
    val ink = Color(0xFF0B1220)
    /** Headings / strong labels on light tiles. */
    val label = Color(0xFF5B6475)
    /** Icon strokes inside light tiles. */
    val iconInk = Color(0xFF3A4252)
    /** Secondary text. */
    val muted = Color(0xFF8A93A3)
    /** List disclosure chevrons. */
    val chevron = Color(0xFFA0A7B4)
    val white = Color(0xFFFFFFFF)

    /**
     * Every colour here uses alpha 0xFF, so all are fully opaque.
     */
    val blue = Color(0xFF1557F0)
    val blueDark = Color(0xFF0E3FB8)
    /** Selected row background. */
    val blueSel = Color(0xFFE3EBFD)
    /** Blue-tinted row for "later/tag" badges. */
    val blueTag = Color(0xFFEAF0FE)
    /** Profile group rail. */
    val rail = Color(0xFFF3F5F9)

    /**
     * Divider colour; keep it close to [field] and [border] so that separators stay faint.
     */
    val line = Color(0xFFE4E8EF)
    val listBg = Color(0xFFFBFCFE)

    /** Grouped inset surfaces. */
    val field = Color(0xFFEEF1F6)
    val border = Color(0xFFD5DBE6)
    val keyHint = Color(0xFFCFD6E2)
    val hover = Color(0xFFF0F3F8)
    val chatBg = Color(0xFFF7F9FC)

    val red = Color(0xFFC4262C)
    val redSoft = Color(0xFFFDECEC)
    val online = Color(0xFF12A150)
    val callGreen = Color(0xFF12804A)
    val greenSoft = Color(0xFFE7F6EE)
    val greenInk = Color(0xFF0E7A3E)
    val purple = Color(0xFF6B3FC4)
    val purpleSoft = Color(0xFFF1EAFE)
    val orange = Color(0xFFD97706)
    val orangeSoft = Color(0xFFFDF1E3)
    val orangeInk = Color(0xFF9A4B00)
    val amber = Color(0xFFB45309)
    val amberSoft = Color(0xFFFEF3C7)
    val amberInk = Color(0xFF92400E)

    /** Avatar chip background. */
    val avatarBg = Color(0xFFEEF0F4)
    /**
     * Equal to [ink]; change both if the darkest tone should move everywhere.
     */
    val dark = Color(0xFF0B1220)
    val darkSub = Color(0xFFC9D2E3)
}
