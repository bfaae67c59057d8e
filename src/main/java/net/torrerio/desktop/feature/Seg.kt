package net.torrerio.desktop.feature

/**
 * Inline segment inside a formatted text.
 */
enum class Seg { PLAIN, BOLD, LINK }
