package net.torrerio.desktop.feature

import com.torrerio.shared.i18n.Lang

/**
 * All zone choices for [lang], given the popular zones.
 */
internal suspend fun allZones(lang: Lang): List<ZoneChoice> =
    ZoneSearch.all(lang, POPULAR_ZONES)
