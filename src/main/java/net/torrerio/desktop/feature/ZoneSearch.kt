package net.torrerio.desktop.feature

import com.ibm.icu.text.TimeZoneFormat
import com.ibm.icu.text.TimeZoneNames
import com.ibm.icu.util.TimeZone
import com.ibm.icu.util.ULocale
import com.torrerio.shared.i18n.Lang
import net.torrerio.desktop.ui.latinKey
import net.torrerio.desktop.ui.locale
import net.torrerio.desktop.ui.zoneName
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

/**
 * Time-zone search over ICU's canonical locations. Each zone is indexed with
 * its display name, id parts, localized generic location names (zh-Hans,
 * zh-Hant, en), exemplar cities, region code and country names, US short
 * names, Latin keys for Han words, UTC/GMT offsets, a small alias table and
 * phone calling/area codes.
 */
object ZoneSearch {

    /** IANA id → extra search keywords (Simplified + Traditional + English). */
    private val ALIASES: Map<String, String> = mapOf(
        // ── North America ────────────────────────────────────────
        "America/Los_Angeles" to "la|加州|加利福尼亚|加利福尼亞|california|旧金山|舊金山|三藩市|san francisco|sf|湾区|灣區|bay area|硅谷|矽谷|silicon valley|圣何塞|聖荷西|san jose|圣地亚哥|聖地牙哥|san diego|西雅图|西雅圖|seattle|华盛顿州|華盛頓州|washington state|波特兰|波特蘭|portland|俄勒冈|俄勒岡|oregon|拉斯维加斯|拉斯維加斯|las vegas|内华达|內華達|nevada|太平洋|pacific|美西",
        "America/New_York" to "nyc|ny|纽约州|紐約州|新泽西|新澤西|new jersey|nj|波士顿|波士頓|boston|费城|費城|philadelphia|华盛顿|華盛頓|washington dc|dc|亚特兰大|亞特蘭大|atlanta|迈阿密|邁阿密|miami|佛罗里达|佛羅里達|florida|奥兰多|奧蘭多|orlando|东部|東部|eastern|美东|美東",
        "America/Chicago" to "德州|得州|得克萨斯|德克萨斯|德克薩斯|texas|tx|休斯顿|休斯頓|houston|达拉斯|達拉斯|dallas|奥斯汀|奧斯汀|austin|伊利诺伊|伊利諾|illinois|明尼苏达|明尼蘇達|minnesota|中部|central",
        "America/Denver" to "科罗拉多|科羅拉多|colorado|犹他|猶他|utah|盐湖城|鹽湖城|salt lake city|山地|mountain",
        "America/Phoenix" to "亚利桑那|亞利桑那|arizona|az|凤凰城|鳳凰城",
        "Pacific/Honolulu" to "夏威夷|hawaii",
        "America/Anchorage" to "阿拉斯加|alaska",
        "America/Toronto" to "安大略|ontario|蒙特利尔|蒙特婁|满地可|滿地可|montreal|魁北克|quebec|渥太华|渥太華|ottawa",
        "America/Vancouver" to "卑诗|卑詩|bc|british columbia|列治文|richmond|本拿比|burnaby",
        "America/Edmonton" to "阿尔伯塔|亞伯達|alberta|卡尔加里|卡加利|calgary",
        // ── Greater China ────────────────────────────────────────
        "Asia/Shanghai" to "北京|beijing|中国|中國|大陆|大陸|内地|內地|china|上海|广州|廣州|深圳",
        "Asia/Hong_Kong" to "hk|hong kong",
        "Asia/Taipei" to "tw|taiwan|台湾|台灣|臺灣|台北|臺北",
        "Asia/Macau" to "澳门|澳門|macau|macao",
        // ── Europe / Asia-Pacific ────────────────────────────────
        "Europe/London" to "uk|英国|英國|伦敦|倫敦|britain|england",
        "Australia/Sydney" to "新南威尔士|新南威爾士|nsw|悉尼|雪梨",
        "Australia/Melbourne" to "维多利亚州|維多利亞州|victoria",
        "Asia/Kuala_Lumpur" to "马来西亚|馬來西亞|malaysia|大马|大馬|吉隆坡",
        "Asia/Seoul" to "首尔|首爾|汉城|漢城",
        "Pacific/Auckland" to "奥克兰|奧克蘭|纽西兰|紐西蘭",
    )

    /** Country calling code → ISO region(s), comma-separated. Each entry replaces
     *  the regions derived for that code from the zone table; empty means none. */
    private val CODE_COUNTRIES: Map<String, String> = mapOf(
        "853" to "MO", "212" to "MA,EH", "213" to "DZ", "353" to "IE", "218" to "LY",
        "370" to "LT", "371" to "LV", "372" to "EE", "970" to "PS", "375" to "BY",
        "850" to "KP", "505" to "NI", "211" to "SS", "231" to "LR", "245" to "GW",
        "7" to "RU,KZ", "52" to "MX", "383" to "",
    )

    /** Area codes added on top of the base North American table, in the same
     *  `zone:code,code|zone:code` format. */
    private const val EXTRA_AREA_CODES: String =
        "America/Los_Angeles:279,341,350,357,369,820" +
            "|America/New_York:329,363,445,582,645,656,680,728,743,826,835,838,948" +
            "|America/Chicago:447,448,464,471,572,726,730,861,945" +
            "|America/Denver:983" +
            "|America/Toronto:263,354,382,468,683,742,753" +
            "|America/Edmonton:368" +
            "|America/Winnipeg:584" +
            "|America/Regina:474"

    /**
     * The order here sets the order in which localized names enter each zone's word set.
     */
    private val KEY_LOCALES = listOf(
        Locale.SIMPLIFIED_CHINESE,
        Locale.TRADITIONAL_CHINESE,
        Locale.ENGLISH,
    )

    @Volatile private var cache: Pair<Lang, List<ZoneChoice>>? = null

    /** Build the displayed catalogue entry for one zone (no search keys). */
    fun display(id: String, lang: Lang, now: Instant, popular: Boolean = false): ZoneChoice? {
        // An id java.time rejects returns null, which drops the zone from all() rather than
        // throwing.
        val zone = runCatching { ZoneId.of(id) }.getOrNull() ?: return null
        val name = zoneName(zone, now)
        // The country is omitted for NO_COUNTRY regions and when the zone name already contains
        // it, e.g. a name that already ends in the country. A blank or failed lookup also gives
        // null.
        val country = runCatching { TimeZone.getRegion(id) }.getOrNull()
            ?.takeIf { it.length == 2 && it !in NO_COUNTRY }
            ?.let { region ->
                runCatching {
                    Locale.Builder()
                        .setRegion(region)
                        .build()
                        .getDisplayCountry(lang.locale())
                }.getOrNull()?.takeIf { it.isNotBlank() && !name.contains(it) }
            }
        // The id is canonicalized here so catalogue ids, popular ids and table keys all compare in
        // the same form.
        return ZoneChoice(
            id = canonZone(id),
            zone = zone,
            name = name,
            country = country,
            offset = zone.rules.getOffset(now).totalSeconds,
            popular = popular,
        )
    }

    /**
     * All canonical ICU locations as [ZoneChoice]s with their search keys
     * ([ZoneChoice.words], [ZoneChoice.numbers]) filled in. The last built
     * list is cached and reused while [lang] stays the same.
     */
    fun all(lang: Lang, popularIds: Collection<String>): List<ZoneChoice> {
        // Cache hit only when the language matches. popularIds is ignored on a hit, so a changed
        // popular set takes effect only after a language change. The cache is replaced as a single
        // pair, so a reader never sees a lang from one build with a list from another.
        cache?.let { if (it.first == lang) return it.second }
        // One instant is used for all zones so every name and offset in the list reflects the same
        // moment. The cached list keeps those offsets after DST changes.
        val now = Instant.now()
        val numberIndex = callingCodesByCountry()
        val areaCodes = (ZONE_AREA_CODES + "|" + EXTRA_AREA_CODES).unpack()
        // Normalize alias ids the same way as catalogue ids.
        val aliases: Map<String, String> = ALIASES.mapKeys { canonZone(it.key) }
        val popular = popularIds.map { canonZone(it) }.toSet()
        val ulocales = KEY_LOCALES.map { ULocale.forLocale(it) }
        val formats = ulocales.map { TimeZoneFormat.getInstance(it) }
        // ICU exemplar city names, one source per key locale.
        val places = ulocales.map { TimeZoneNames.getInstance(it) }
        // The returned list is not deduplicated, but CANONICAL_LOCATION ids are distinct. Ids that
        // java.time cannot parse are dropped by display() returning null.
        val list = TimeZone.getAvailableIDs(
            TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, null, null,
        ).mapNotNull { id ->
            val c = display(id, lang, now, popular.contains(id)) ?: return@mapNotNull null
            val tz = TimeZone.getTimeZone(id)
            // A linked set keeps insertion order, so earlier sources such as the display name and
            // id come first. Later duplicates are ignored.
            val words = linkedSetOf<String>(c.name, id)
            id.split('/').forEach { words.add(it.replace('_', ' ')) }
            formats.forEach { fmt ->
                runCatching { fmt.format(TimeZoneFormat.Style.GENERIC_LOCATION, tz, now.toEpochMilli()) }
                    .getOrNull()?.let { words.add(it) }
            }
            // canonical/exemplar city in each language ("Shanghai", "上海").
            places.forEach { tn ->
                runCatching { tn.getExemplarLocationName(id) }.getOrNull()?.let { words.add(it) }
            }
            // Two-letter regions only. Non-country values like "001" are excluded so no bogus
            // country names are added.
            runCatching { TimeZone.getRegion(id) }.getOrNull()?.takeIf { it.length == 2 }?.let { region ->
                words.add(region)
                for (l in KEY_LOCALES) {
                    runCatching {
                        Locale.Builder().setRegion(region).build().getDisplayCountry(l)
                    }.getOrNull()?.let { words.add(it) }
                }
            }
            // Hand-written alias keywords.
            aliases[id]?.let { words.addAll(it.split('|')) }
            // US short names (e.g. PST/PDT), unless they are only GMT offsets.
            val jt = java.util.TimeZone.getTimeZone(id)
            // Short names that begin with "GMT" are only offset strings like "GMT+08:00" and
            // duplicate the offset keys, so they are filtered out.
            listOf(
                jt.getDisplayName(false, java.util.TimeZone.SHORT, Locale.US),
                jt.getDisplayName(true, java.util.TimeZone.SHORT, Locale.US),
            ).filterNot { it.startsWith("GMT") }.forEach { words.add(it) }
            // Latin keys for words containing Han characters, with and without spaces.
            words.filter { w -> w.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN } }
                .forEach { w ->
                    val p = latinKey(w)
                    // Latin keys are added while iterating a filtered copy, not the set itself, so
                    // adding to words here is allowed. Both spaced and joined forms are kept so
                    // queries with or without spaces match.
                    words.add(p)
                    words.add(p.replace(" ", ""))
                }
            val nums = LinkedHashSet<String>()
            // Keys for both the current and the standard offset.
            val stdOff = c.zone.rules.getStandardOffset(now).totalSeconds
            // Adding stdOff to a set collapses it with the current offset when no DST is in
            // effect, so the keys are generated once. During DST both, e.g. -7 and -8 for Los
            // Angeles, are indexed.
            for (o in setOf(c.offset, stdOff)) offsetKeys(o, words, nums)
            regionOf(id)?.let { region ->
                numberIndex[region]?.forEach { nums.add(it); nums.add("+$it") }
            }
            // NANP etc. area codes (deduped vs country codes via the set).
            areaCodes[id]?.forEach { nums.add(it); nums.add("1$it"); nums.add("+1$it") }
            // Words are normalized exactly like queries so matching compares like with like.
            // Blanks are dropped and duplicates that only appear after normalization are removed.
            c.words = words.map { it.norm() }.filter { it.isNotEmpty() }.distinct()
            c.numbers = nums
            c
        }
        cache = lang to list
        return list
    }

    /** Splits the query on spaces, commas and 、; every term must match.
     *  Returns at most 100 results, best first. */
    fun search(list: List<ZoneChoice>, query: String): List<ZoneChoice> {
        // Normalize before splitting so full-width commas and spaces become ASCII under NFKC; '，'
        // stays in the list for inputs where it survives. An all-separator query yields no terms
        // and returns empty.
        val terms = query.norm().split(' ', ',', '，', '、').filter { it.isNotBlank() }
        if (terms.isEmpty()) return emptyList()
        return list.mapNotNull { c ->
            var sc = 0
            // Every term must score non-zero or the zone is dropped, making the search an AND over
            // terms. Scores add up, so a zone matching all terms strongly ranks above one matching
            // some weakly.
            for (t in terms) sc += c.score(t).takeIf { it != 0 } ?: return@mapNotNull null
            c to sc
        }.sortedWith(
            compareByDescending<Pair<ZoneChoice, Int>> { it.second }
                .thenByDescending { it.first.popular }
                .thenBy { it.first.offset }
                .thenBy { it.first.name },
        ).map { it.first }.take(100)
    }

    /**
     * NFKC folds full-width digits and letters to ASCII. The various dashes become '-' so "utc−8"
     * typed with a minus sign matches the stored "utc-8".
     */
    private fun String.norm(): String = Normalizer.normalize(this, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT).replace('−', '-').replace('–', '-').replace('—', '-').trim()

    /** Adds UTC/GMT offset keys to [words] and bare signed/unsigned forms to [numbers]. */
    private fun offsetKeys(seconds: Int, words: MutableSet<String>, numbers: MutableSet<String>) {
        // The sign comes from seconds, so zero is "+". Hours and minutes use the absolute value so
        // negative half-hours stay correct. -12600 s gives "-", h=3, m=30.
        val s = if (seconds < 0) "-" else "+"
        val h = abs(seconds) / 3600
        val m = abs(seconds) % 3600 / 60
        // d drops the minutes when they are zero; d2 always pads both parts. For +28800 s, d="8"
        // and d2="08:00", giving "utc+8", "utc+08:00" and "utc+8:00".
        val d = if (m == 0) "$h" else "$h:${m.toString().padStart(2, '0')}"
        val d2 = "${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}"
        for (p in listOf("utc", "gmt")) {
            words.add("$p$s$d"); words.add("$p$s$d2")
            words.add("$p$s$h:${m.toString().padStart(2, '0')}")
        }
        // Bare forms with and without sign let a query of "8" or "+8" match. For -12600 s these
        // are "-3:30", "3:30", "-03:30", "03:30", "-3:30" and "3:30", and the set dedupes the
        // repeats.
        numbers.addAll(listOf("$s$d", d, "$s$d2", d2, "$s$h:${m.toString().padStart(2, '0')}", "$h:${m.toString().padStart(2, '0')}"))
        // Zero also matches bare "utc"/"gmt" and "-0", since the sign logic only ever produced
        // "+0".
        if (seconds == 0) { words.add("utc"); words.add("gmt"); numbers.add("-0") }
    }

    /**
     * The same two-letter filter as in all(), so non-country regions never key into the
     * calling-code map.
     */
    private fun regionOf(id: String): String? = runCatching { TimeZone.getRegion(id) }.getOrNull()?.takeIf { it.length == 2 }

    /** Regions whose country name is not shown next to the zone name. */
    private val NO_COUNTRY = setOf("CN", "HK", "MO", "TW")

    /** ISO region → calling codes dialled there. */
    private fun callingCodesByCountry(): Map<String, Set<String>> {
        val codes = LinkedHashMap<String, MutableSet<String>>()
        // Built in two passes: first calling code → set of regions, so that CODE_COUNTRIES can
        // replace a whole code's regions before inverting. A code listed under several zones of
        // one region adds that region only once, because the per-code set dedupes.
        for ((tz, cs) in ZONE_CALLING_CODES.unpack()) {
            val region = regionOf(tz) ?: continue
            cs.forEach { codes.getOrPut(it) { LinkedHashSet() }.add(region) }
        }
        // Table entries replace the regions derived for their code.
        for ((code, regions) in CODE_COUNTRIES) {
            // Replaces, never merges: "383" maps to an empty string, which splits to [""] and
            // filters to an empty set, so 383 ends up attached to no region at all. "7" becomes
            // exactly RU and KZ whatever zones listed it.
            codes[code] = regions.split(',').filter { it.isNotEmpty() }.toMutableSet()
        }
        // Inverted to region → codes so all() can look up by the zone's region. A code whose
        // region set is empty produces no entry here.
        val out = LinkedHashMap<String, MutableSet<String>>()
        for ((code, regions) in codes) {
            regions.forEach { out.getOrPut(it) { LinkedHashSet() }.add(code) }
        }
        return out
    }

    /** `tz:code,code|tz2:code` → `tz -> {codes}`, with canonical zone keys;
     *  parts without a zone before `:` are skipped. */
    private fun String.unpack(): Map<String, Set<String>> {
        val m = LinkedHashMap<String, MutableSet<String>>()
        for (chunk in split('|')) {
            // substringBefore with an empty default returns "" when there is no ':', so such
            // chunks and the trailing empty chunk after a final '|' are skipped. Repeated zones
            // merge into one set, which is how EXTRA_AREA_CODES adds to the base table.
            val zone = chunk.substringBefore(':', "").takeIf { it.isNotEmpty() } ?: continue
            // Keys go through canonZone() so lookups by catalogue ids, which are canonicalized the
            // same way, hit the same entry.
            m.getOrPut(canonZone(zone)) { LinkedHashSet() }
                .addAll(chunk.substringAfter(':').split(',').filter { it.isNotEmpty() })
        }
        return m
    }
}
