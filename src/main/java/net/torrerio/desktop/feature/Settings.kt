package net.torrerio.desktop.feature

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.torrerio.desktop.calling.Ringtones
import net.torrerio.desktop.state.Nav
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.SettingsPage
import net.torrerio.desktop.ui.AppClock
import net.torrerio.desktop.ui.Ic
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.RowBox
import net.torrerio.desktop.ui.Scroll
import net.torrerio.desktop.ui.SearchField
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.clockIn
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.tr
import net.torrerio.desktop.ui.zoneLabel

/** Zones listed before any search: the ones the search aliases cover, where the app's users live and call. */
internal val POPULAR_ZONES: Collection<String> = listOf(
    "America/Los_Angeles", "America/Denver", "America/Phoenix", "America/Chicago", "America/New_York",
    "America/Anchorage", "Pacific/Honolulu", "America/Vancouver", "America/Edmonton", "America/Toronto",
    "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Macau", "Asia/Taipei", "Asia/Seoul", "Asia/Kuala_Lumpur",
    "Europe/London", "Australia/Sydney", "Australia/Melbourne", "Pacific/Auckland",
)

/** The Settings tab: the page list, or the open page with its way back to the list. */
@Composable
fun Settings() {
    val nav = LocalStore.current.nav
    val back = { nav.settingsPage = null }
    when (val page = nav.settingsPage) {
        SettingsPage.Ringtone -> Page(tr("s_ringtone"), back, 560.dp) { RingtonePicks() }
        SettingsPage.Language -> Page(tr("s_language"), back, 560.dp) { LanguagePicks() }
        SettingsPage.TimeZone -> TimeZonePage(back)
        SettingsPage.E911, SettingsPage.Privacy, SettingsPage.Terms, SettingsPage.Notices -> LegalPage(page, back)
        // A page with no screen of its own (Usage, Audio) leaves the list in place.
        else -> SettingsList(nav)
    }
}

@Composable
private fun SettingsList(nav: Nav) {
    val lang by Strings.lang.collectAsState()
    val zone by AppTimeZone.picked.collectAsState()
    fun open(p: SettingsPage) { nav.settingsPage = p }
    Column(Modifier.fillMaxSize()) {
        ListHeader(tr("nav_settings"), trailing = {}, search = {})
        Scroll(Modifier.weight(1f).fillMaxWidth(), Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            Section(SettingsCaptions.general) {
                PageRow(tr("s_ringtone"), tr(Ringtones.chosen.nameKey)) { open(SettingsPage.Ringtone) }
                PageRow(tr("s_language"), lang.label) { open(SettingsPage.Language) }
                // Keyed on the picked zone and language so the label follows either.
                val tz = remember(zone, lang) { zoneLabel() }
                PageRow(tr("tz_title"), tz) { open(SettingsPage.TimeZone) }
            }
            Section(SettingsCaptions.about) {
                PageRow(tr("e911_title"), null) { open(SettingsPage.E911) }
                PageRow(tr("legal_terms_of_use"), null) { open(SettingsPage.Terms) }
                PageRow(tr("legal_privacy_policy"), null) { open(SettingsPage.Privacy) }
                PageRow(tr("legal_notices"), null) { open(SettingsPage.Notices) }
            }
        }
    }
}

// A captioned group of rows in one bordered box.
@Composable
private fun Section(caption: @Composable ColumnScope.() -> Unit, rows: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 18.dp)) {
        caption()
        Spacer(Modifier.height(6.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, Pal.line, RoundedCornerShape(12.dp)), content = rows)
    }
}

// A row that opens a page: title, the current value under it, a chevron.
@Composable
private fun PageRow(title: String, sub: String?, onClick: () -> Unit) {
    RowBox(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp)) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
            PickText(title, sub, Modifier.weight(1f))
            Ic(Ico.chevronRight, 14.dp, Pal.chevron)
        }
    }
}

/** One choice on a settings page: title, an optional line under it, and a check while selected. */
@Composable
internal fun PickRow(title: String, sub: String? = null, selected: Boolean, onClick: () -> Unit) {
    RowBox(onClick, Modifier.fillMaxWidth(), selected = selected) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            PickText(title, sub, Modifier.weight(1f))
            if (selected) Ic(Ico.check, 18.dp, Pal.blue)
        }
    }
}

@Composable
private fun PickText(title: String, sub: String?, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        T(title, 14, Pal.ink, medium, maxLines = 1)
        if (sub != null) T(sub, 12, Pal.label, maxLines = 1)
    }
}

// Each tone with its preview button; picking one keeps it for the next incoming call.
@Composable
private fun RingtonePicks() {
    var chosen by remember { mutableStateOf(Ringtones.chosen.id) }
    val previewing = Ringtones.previewing.collectAsState()
    RingtonePreviewDisposer()
    Ringtones.all.forEach { tone ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RingtonePreviewButton(tone, previewing)
            Box(Modifier.weight(1f)) {
                PickRow(tr(tone.nameKey), tr(tone.descKey), tone.id == chosen) { Prefs.ringtone = tone.id; chosen = tone.id }
            }
        }
    }
}

// Every language, each named in itself; a pick applies at once.
@Composable
private fun LanguagePicks() {
    val lang by Strings.lang.collectAsState()
    Lang.entries.forEach { l -> PickRow(l.label, null, l == lang) { Strings.pick(l) } }
}

// Follow the system, or a zone: the popular ones until a search, then the best matches.
@Composable
private fun TimeZonePage(onBack: () -> Unit) {
    val lang by Strings.lang.collectAsState()
    val picked = AppTimeZone.picked.collectAsState()
    var query by remember { mutableStateOf("") }
    // The catalogue reads every ICU zone, so it is built off the UI thread.
    val zones by produceState(emptyList<ZoneChoice>(), lang) { value = withContext(Dispatchers.Default) { allZones(lang) } }
    val shown = remember(zones, query) { if (query.isBlank()) zones.filter { it.popular } else ZoneSearch.search(zones, query) }
    val now = AppClock.now()
    Column(Modifier.fillMaxSize()) {
        PaneHeader(onBack, SettingsCaptions.tzTitle) {}
        Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) { SearchField(query, { query = it }, tr("tz_search")) }
        Scroll(Modifier.weight(1f).fillMaxWidth(), Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            TimeZoneSystemCard(ZoneId.systemDefault(), now, picked).Content(this)
            // Picked ids are compared in canonical form, like the catalogue's.
            val mine = picked.value?.let { canonZone(it) }
            shown.forEach { z ->
                PickRow(z.name, listOfNotNull(z.country, offsetText(z.offset), clockIn(z.zone, now)).joinToString(" · "),
                    z.id == mine) { AppTimeZone.pick(z.id) }
            }
        }
    }
}
