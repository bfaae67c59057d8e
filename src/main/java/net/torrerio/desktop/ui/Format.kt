package net.torrerio.desktop.ui

import com.ibm.icu.text.DateTimePatternGenerator
import com.ibm.icu.text.TimeZoneFormat
import com.ibm.icu.text.Transliterator
import com.ibm.icu.util.TimeZone
import com.ibm.icu.util.ULocale
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.MemberState
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Emergency numbers. */
val EMERGENCY = setOf("911", "933", "112")

/** Comparable key — digits only, last 10. */
fun numberKey(raw: String): String = raw.filter { it.isDigit() }.takeLast(10)

/** `(555) 867-5309` for a 10-digit US number (optionally 1-prefixed); anything else returned trimmed. */
fun prettyNumber(raw: String): String {
    val d = raw.filter { it.isDigit() }
    val ten = when {
        d.length == 11 && d.startsWith("1") -> d.drop(1)
        d.length == 10 -> d
        else -> return raw.trim()
    }
    return "(${ten.substring(0, 3)}) ${ten.substring(3, 6)}-${ten.substring(6)}"
}

/**
 * Partially-typed dial-pad input formatted as the user types:
 *   ""          → ""               (empty)
 *   "5"         → "5"
 *   "555"       → "555"
 *   "5551"      → "555-1"
 *   "555867"    → "555-867"
 *   "5558675"   → "555-8675"
 *   "55586753"  → "(555) 867-53"
 *   "5558675309"→ "(555) 867-5309"
 *   "+447…"     → passed through   (non-US +E.164, untouched)
 */
fun formatDialed(raw: String): String {
    if (raw.isEmpty()) return raw
    // Any * or # returns the whole input, even when it also starts with + or 1.
    if (raw.any { it == '*' || it == '#' }) return raw   // codes/extensions as-is
    var digits = raw.filter { it.isDigit() }
    val prefix: String
    when {
        raw.startsWith("+") ->
            if (digits.startsWith("1")) { prefix = "+1 "; digits = digits.drop(1) }
            else return raw                               // non-US +E.164 untouched
        // The length check keeps a lone "1" from being taken as a country prefix, so "1" stays "1"
        // and "15" becomes "1 5".
        digits.length > 1 && digits.startsWith("1") -> { prefix = "1 "; digits = digits.drop(1) }
        else -> prefix = ""
    }
    // More than 10 digits after any 1 or +1 is dropped is not a US number, so the raw input is
    // returned unformatted.
    if (digits.length > 10) return raw
    val body = when {
        digits.length <= 3 -> digits
        digits.length <= 7 -> "${digits.take(3)}-${digits.drop(3)}"
        else -> "(${digits.take(3)}) ${digits.substring(3, 6)}-${digits.drop(6)}"
    }
    // Trim removes the trailing space of "+1 " or "1 " when nothing follows the prefix, e.g. "+1"
    // becomes "+1".
    return (prefix + body).trim()
}

/** Keeps only dial-pad characters: ASCII digits, full-width digits (as ASCII), `*`, `#`
 *  and a leading `+` (ASCII or full-width); at most 24 characters. */
internal fun cleanDialInput(text: String): String {
    val out = StringBuilder()
    for (ch in text) {
        when {
            ch in '0'..'9' || ch == '*' || ch == '#' -> out.append(ch)
            // Full-width digits U+FF10 to U+FF19 sit 0xFEE0 above ASCII '0' to '9', so U+FF15
            // becomes '5'.
            ch in '\uFF10'..'\uFF19' -> out.append((ch.code - 0xFEE0).toChar())
            (ch == '+' || ch == '\uFF0B') && out.isEmpty() -> out.append('+')
        }
    }
    // The cap applies after filtering, so 24 kept dial characters are retained however much other
    // text was entered.
    return out.toString().take(24)
}

/**
 * The string handed to the dialer: `+digits` for input starting with `+`,
 * `+1…` for a 10-digit or 1-prefixed 11-digit US number, otherwise the
 * digits, `*` and `#` of the input.
 */
fun dialString(input: String): String {
    val digits = input.filter { it.isDigit() }
    // A "+" with no digits falls through to the branches below, which return an empty string for
    // plain "+".
    val intl = input.trim().startsWith("+") && digits.isNotEmpty()
    return when {
        intl -> "+$digits"
        // Ten digits are treated as a US number, so "5558675309" becomes "+15558675309".
        digits.length == 10 -> "+1$digits"
        digits.length == 11 && digits.startsWith("1") -> "+$digits"
        else -> input.filter { it.isDigit() || it == '*' || it == '#' }
    }
}

/** First letter for the avatar circle, or `#` for a missing name or a number. */
fun avatarText(name: String, number: String): String {
    val n = name.trim()
    // A contact saved with its number as the name shows # rather than the number's first digit.
    if (n.isEmpty() || n == number) return "#"
    val c = n.first()
    return if (c.isDigit() || c == '+' || c == '(') "#" else n.take(1).uppercase()
}

// ============================================================
// Pinyin sort & index grouping (Chinese names → A–Z)
// ============================================================
private val hanLatin: Transliterator? by lazy {
    try {
        // If the transform is unavailable, getInstance throws; the null result makes latinKey fall
        // back to the untransliterated name.
        Transliterator.getInstance("Han-Latin; Latin-ASCII")
    } catch (e: Throwable) {
        null
    }
}
/**
 * Entries are never evicted, so the cache grows with every distinct name passed to latinKey.
 */
private val latinCache = ConcurrentHashMap<String, String>()

/** Comparable key — lowercase, CJK → pinyin, diacritics folded. */
fun latinKey(name: String): String =
    latinCache.getOrPut(name) { (hanLatin?.transliterate(name) ?: name).lowercase().trim() }

fun indexLetter(name: String): String {
    // An empty or whitespace-only name has no first character and is grouped under #.
    val f = latinKey(name).firstOrNull() ?: return "#"
    // Anything that does not transliterate to A to Z, such as digits or unconverted scripts, is
    // grouped under #.
    return if (f.uppercaseChar() in 'A'..'Z') f.uppercaseChar().toString() else "#"
}

// ============================================================
// Schedule / calendar — display strings (TZ-resolved via AppTimeZone)
// ============================================================

/** True for Han, Hiragana or Katakana characters. */
private fun cjk(ch: Char): Boolean {
    val s = Character.UnicodeScript.of(ch.code)
    return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA ||
        s == Character.UnicodeScript.KATAKANA
}

/**
 * Substitute `{name}` in an i18n template. In Chinese or Japanese, a name that
 * doesn't start (or end) with a CJK character gets a space between it and the
 * adjoining template text; CJK names are inserted without spaces. Other
 * languages substitute the name as-is.
 */
fun fillName(template: String, name: String, lang: Lang = Strings.lang.value): String {
    val i = template.indexOf("{name}")
    if (i < 0) return template
    val cjkText = lang == Lang.ZH || lang == Lang.ZH_TW || lang == Lang.JA
    // A name that is empty or not CJK in a non-CJK language is substituted in place; only the
    // first {name} gets spacing in CJK languages.
    if (!cjkText || name.isEmpty()) return template.replace("{name}", name)
    val prefix = template.substring(0, i)
    val suffix = template.substring(i + "{name}".length)
    // For example "{name}打来电话" with "Alice" gives "Alice 打来电话", while "张三" gives "张三打来电话".
    val ps = if (prefix.isNotEmpty() && !cjk(name.first())) " " else ""
    val ss = if (suffix.isNotEmpty() && !cjk(name.last())) " " else ""
    return prefix + ps + name + ss + suffix
}

/** True for a missed inbound call. */
fun CallLogEntry.isMissed(): Boolean =
    direction == Direction.INBOUND && status.lowercase().contains("miss")

/** True for an inbound call that left a voicemail. */
fun CallLogEntry.isVoicemail(): Boolean = direction == Direction.INBOUND && voicemailId != null

private fun today(zone: ZoneId): LocalDate = AppClock.now().atZone(zone).toLocalDate()

/** Parse an ISO-8601 instant, offset date-time, or local date-time (system zone); null if none fits. */
fun parseInstant(raw: String): Instant? = runCatching { Instant.parse(raw) }.getOrNull()
    ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
    ?: runCatching { LocalDateTime.parse(raw.take(19)).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()

/** App zone — the clock's zone if set, else the picked zone, else the system default. */
fun appZone(): ZoneId = AppClock.zone
    ?: AppTimeZone.picked.value?.let { runCatching { ZoneId.of(it) }.getOrNull() }
    ?: ZoneId.systemDefault()

// ============================================================
// ICU4J locale helpers
// ============================================================
fun Lang.locale(): Locale = Locale.forLanguageTag(tag)

private fun zh(lang: Lang) = lang == Lang.ZH || lang == Lang.ZH_TW

/** ICU localized pattern for a skeleton (12h/24h + field order). */
fun bestPattern(locale: Locale, skeleton: String): String =
    DateTimePatternGenerator.getInstance(ULocale.forLocale(locale)).getBestPattern(skeleton)

/** HH:mm (24h). */
fun clockIn(zone: ZoneId, instant: Instant): String =
    instant.atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm", Locale.US))

private val MDY_HM = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm", Locale.US)

/** List/call-log stamp — date + time + localized day. */
fun listTime(raw: String): String {
    // Unparseable input is shown as its first 16 characters instead of an error.
    val instant = parseInstant(raw) ?: return raw.take(16)
    return listTimeAt(instant, appZone(), AppClock.now(), Strings.lang.value)
}

/** Testable core of [listTime] (zone, now + lang injectable). */
fun listTimeAt(instant: Instant, zone: ZoneId, now: Instant, lang: Lang): String {
    val at = instant.atZone(zone)
    val day = at.toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    val rel = when (day) {
        today -> Strings.t("lite_today")
        // Anything older than yesterday shows only a weekday, with the full date still carried in
        // the MM/dd/yyyy part.
        today.minusDays(1) -> Strings.t("lite_yesterday")
        else -> day.dayOfWeek.getDisplayName(TextStyle.FULL, lang.locale())
    }
    // The date and time always use US MM/dd/yyyy 24-hour format; only the relative day is
    // localized.
    val clock = at.format(MDY_HM)
    return "$clock · $rel"
}

/** SMS-bubble stamp — full date + weekday + HH:mm, per-language order.
 *  Chinese puts the weekday after the date; other languages follow the
 *  locale's own date-vs-weekday order. */
fun textTime(raw: String): String {
    val instant = parseInstant(raw) ?: return ""
    val lang = Strings.lang.value
    return textTimeAt(instant, appZone(), lang)
}

/** Testable core of [textTime] (zone + lang injectable). */
fun textTimeAt(instant: Instant, zone: ZoneId, lang: Lang): String {
    val locale = lang.locale()
    // Digits use the fixed MM/dd/yyyy HH:mm layout, and the language only decides where the
    // localized weekday goes.
    val pattern = if (weekdayFirst(lang)) "EEE MM/dd/yyyy HH:mm" else "MM/dd/yyyy EEE HH:mm"
    return instant.atZone(zone).format(DateTimeFormatter.ofPattern(pattern, locale))
}

// Chinese takes the weekday last; other languages check the locale's own
// date-vs-weekday order. If no pattern can be derived, fall back to weekday-first.
private fun weekdayFirst(lang: Lang): Boolean {
    // Both ZH and ZH_TW put the weekday after the date without consulting ICU.
    if (zh(lang)) return false
    val p = runCatching { bestPattern(lang.locale(), "yMdEEE") }.getOrNull() ?: return true
    // Quoted literals like 'de' or 'h' hold letters that would be mistaken for pattern fields, so
    // they are stripped before looking for E or y/M/d.
    val skip = p.replace(Regex("'[^']*'"), "")
    val e = skip.indexOf('E')
    val d = skip.indexOfFirst { it == 'y' || it == 'M' || it == 'd' }
    // A pattern with no weekday or no date field counts as weekday-first, the same as when no
    // pattern can be derived.
    return e < 0 || d < 0 || e < d
}

/** Message day divider — Today / Yesterday / localized date. */
fun dayHeader(raw: String): String {
    val at = parseInstant(raw) ?: return raw.take(10)
    val zone = appZone()
    val day = at.atZone(zone).toLocalDate()
    val today = today(zone)
    val lang = Strings.lang.value
    return when (day) {
        today -> Strings.t("lite_today")
        today.minusDays(1) -> Strings.t("lite_yesterday")
        else -> {
            // The year is omitted only for dates in the current calendar year of the app zone.
            val sameYear = day.year == today.year
            if (zh(lang)) day.format(
                DateTimeFormatter.ofPattern(
                    if (sameYear) "M月d日 EEE" else "yyyy年M月d日 EEE", lang.locale(),
                ),
            ) else day.format(
                DateTimeFormatter.ofPattern(
                    if (sameYear) "EEE, MMM d" else "EEE, MMM d, yyyy", Locale.US,
                ),
            )
        }
    }
}

/** Calendar day underlying a timestamp — day-break grouping. */
fun dayOf(raw: String): LocalDate? = parseInstant(raw)?.atZone(appZone())?.toLocalDate()

// ============================================================
// Zone names — ICU TimeZoneFormat, with the JVM TimeZone as fallback.
// ============================================================

private val zoneNames = ConcurrentHashMap<String, String>()

private val CHINA_ZONES = setOf(
    "Asia/Shanghai", "Asia/Chongqing", "Asia/Chungking",
    "Asia/Harbin", "PRC",
)

// Localized generic-location zone name, cached per zone and language. Simplified
// Chinese shows 北京时间 for the China zones; a blank or failed ICU name falls back
// to the JVM's short US-English name.
internal fun zoneName(zone: ZoneId = appZone(), at: Instant = AppClock.now()): String {
    val lang = Strings.lang.value
    // The key includes the language, so switching language yields names for the new language
    // rather than stale cached ones.
    return zoneNames.getOrPut(zone.id + "|" + lang.tag) {
        // Only Simplified Chinese gets the fixed name; ZH_TW uses the ICU name for these zones.
        if (lang == Lang.ZH && zone.id in CHINA_ZONES) "北京时间"
        else runCatching {
            TimeZoneFormat.getInstance(ULocale.forLocale(lang.locale()))
                .format(TimeZoneFormat.Style.GENERIC_LOCATION, TimeZone.getTimeZone(zone.id), at.toEpochMilli())
        }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: java.util.TimeZone.getTimeZone(zone.id).getDisplayName(false, java.util.TimeZone.SHORT, Locale.US)
    }
}

/** The app zone's name plus a mark: "auto" when no zone is picked, "set" otherwise. */
fun zoneLabel(at: Instant = AppClock.now()): String =
    zoneName(appZone(), at) + Strings.t(if (AppTimeZone.picked.value == null) "desk_tz_mark_auto" else "tz_mark_set")

/** Call duration — seconds only under a minute, else minutes + zero-padded seconds. */
fun durationText(sec: Int): String {
    // A negative sec gives m of 0 and a negative s, so it shows as a negative seconds-only value.
    val m = sec / 60; val s = sec % 60
    return if (m == 0) Strings.t("lite_dur_s").replace("{s}", "$s")
    else Strings.t("lite_dur_ms").replace("{m}", "$m").replace("{s}", "$s".padStart(2, '0'))
}

/** Call timer — mm:ss, h:mm:ss past an hour. */
fun callClock(sec: Long): String {
    // For 3725 seconds h is 1, m is 2 and s is 5, giving "1:02:05"; 125 seconds gives "02:05".
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * Short month-day for an ISO date — zh "5月31日"; otherwise the locale's
 * best pattern for "MMMd" (en → "May 31"). Null if the date can't be parsed.
 */
fun shortDate(isoDate: String, lang: Lang = Strings.lang.value): String? = runCatching {
    // Only the first 10 characters are parsed, so a full timestamp yields its calendar date
    // without any zone conversion.
    val d = LocalDate.parse(isoDate.take(10))
    if (zh(lang)) "${d.monthValue}月${d.dayOfMonth}日"
    else d.format(
        DateTimeFormatter.ofPattern(bestPattern(lang.locale(), "MMMd"), lang.locale()),
    )
}.getOrNull()

// Short day of an instant in the app zone (M月d日 / locale MMMd) — used in blocked-banner copy.
private fun shortDay(iso: String): String? = runCatching {
    val lang = Strings.lang.value
    // Unlike shortDate, this takes a full instant and converts it to the app zone before taking
    // the day.
    val d = Instant.parse(iso).atZone(appZone()).toLocalDate()
    d.format(DateTimeFormatter.ofPattern(
        if (zh(lang)) "M月d日" else bestPattern(lang.locale(), "MMMd"), lang.locale(),
    ))
}.getOrNull()

/** Blocked-call / blocked-line copy — null = not blocked. */
fun blockedText(state: MemberState, minutesBackAt: String?, call: Boolean): String? {
    // The day is computed for every state, but only MINUTES_OUT uses it when choosing a key.
    val day = minutesBackAt?.let(::shortDay)
    val key = when (state) {
        MemberState.STANDBY -> return null
        MemberState.STORED -> if (call) "call_blocked_stored" else "line_banner_stored"
        MemberState.EXPIRED -> if (call) "call_blocked_expired" else "line_banner_expired"
        MemberState.SUSPENDED -> if (call) "call_blocked_suspended" else "line_banner_suspended"
        // The back-on-date wording is used only when minutesBackAt parses; otherwise the generic
        // out-of-minutes wording is used.
        MemberState.MINUTES_OUT -> if (day != null) (if (call) "call_blocked_minutes_back" else "line_banner_minutes_back")
                                   else (if (call) "call_blocked_minutes" else "line_banner_minutes")
    }
    // The template without a {date} placeholder is unchanged, and a missing day substitutes an
    // empty string.
    return Strings.t(key).replace("{date}", day ?: "")
}

/** Thousands-grouped number in the default locale ("1,234"). */
fun grouped(n: Int): String = "%,d".format(n)
