package com.torrerio.shared.i18n

import java.util.Locale

/**
 * The app's languages. [tag] is the BCP-47 tag (text shaping, ICU formats, caches); [label] is the
 * language's name in itself, as the Language page lists it.
 */
enum class Lang(val tag: String, val label: String) {
    EN("en", "English"),
    ZH("zh-CN", "简体中文"),
    ZH_TW("zh-TW", "繁體中文"),
    JA("ja", "日本語");

    companion object {
        /** The language for a locale tag such as "zh-Hant-HK" or "ja-JP"; anything unknown is English. */
        fun of(tag: String): Lang {
            // An exact match comes first, ignoring case, so "ZH-cn" is ZH.
            entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) }?.let { return it }
            // Underscore forms such as "zh_HK" become hyphenated tags first; a bare "zh" has no
            // script or region and reads ZH.
            val loc = Locale.forLanguageTag(tag.replace('_', '-'))
            return when (loc.language) {
                // Traditional script, or a region that writes it, reads ZH_TW.
                "zh" -> if (loc.script == "Hant" || loc.country in setOf("TW", "HK", "MO")) ZH_TW else ZH
                "ja" -> JA
                else -> EN
            }
        }
    }
}
