package net.torrerio.desktop.ui

import androidx.compose.ui.graphics.Color

/** The app's colour palette. */
object Pal {
    /**
     * Same value as Dark; the two are separate names, so changing one leaves the other unchanged.
     */
    val Ink = Color(0xFF0B1220)
    /** Headings / strong labels on light tiles. */
    val Label = Color(0xFF5B6475)
    /** Icon strokes inside light tiles. */
    val IconInk = Color(0xFF3A4252)
    /** Secondary text. */
    val Muted = Color(0xFF8A93A3)
    /** List disclosure chevrons. */
    val Chevron = Color(0xFFA0A7B4)
    val White = Color(0xFFFFFFFF)

    /**
     * Every colour here uses alpha 0xFF, so all are fully opaque.
     */
    val Blue = Color(0xFF1557F0)
    val BlueDark = Color(0xFF0E3FB8)
    /** Selected row background. */
    val BlueSel = Color(0xFFE3EBFD)
    /** Blue-tinted row for "later/tag" badges. */
    val BlueTag = Color(0xFFEAF0FE)
    /** Profile group rail. */
    val Rail = Color(0xFFF3F5F9)

    /**
     * Divider colour; keep it close to Field and Border so that separators stay faint.
     */
    val Line = Color(0xFFE4E8EF)
    val ListBg = Color(0xFFFBFCFE)

    /** Grouped inset surfaces. */
    val Field = Color(0xFFEEF1F6)
    val Border = Color(0xFFD5DBE6)
    val KeyHint = Color(0xFFCFD6E2)
    val Hover = Color(0xFFF0F3F8)
    val ChatBg = Color(0xFFF7F9FC)

    val Red = Color(0xFFC4262C)
    val RedSoft = Color(0xFFFDECEC)
    val Online = Color(0xFF12A150)
    val CallGreen = Color(0xFF12804A)
    val GreenSoft = Color(0xFFE7F6EE)
    val GreenInk = Color(0xFF0E7A3E)
    val Purple = Color(0xFF6B3FC4)
    val PurpleSoft = Color(0xFFF1EAFE)
    val Orange = Color(0xFFD97706)
    val OrangeSoft = Color(0xFFFDF1E3)
    val OrangeInk = Color(0xFF9A4B00)
    val Amber = Color(0xFFB45309)
    val AmberSoft = Color(0xFFFEF3C7)
    val AmberInk = Color(0xFF92400E)

    /** Avatar chip background. */
    val AvatarBg = Color(0xFFEEF0F4)
    /**
     * Equal to Ink; change both if the darkest tone should move everywhere.
     */
    val Dark = Color(0xFF0B1220)
    val DarkSub = Color(0xFFC9D2E3)
}
