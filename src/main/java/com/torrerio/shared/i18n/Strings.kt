package com.torrerio.shared.i18n

import com.russhwolf.settings.Settings
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's text by key, in the current [lang]. A language without its own text for a key shows
 * the English one, and a key nobody wrote shows itself, so a gap is visible but never a crash.
 */
object Strings {
    private const val KEY = "desk.lang"

    // One table per language; a new language adds its file and one entry here.
    private val tables: Map<Lang, Map<String, String>> = mapOf(Lang.EN to En, Lang.ZH to Zh, Lang.ZH_TW to ZhTw, Lang.JA to Ja)

    // Until a language is picked, the app speaks the system's.
    private val current = MutableStateFlow(Lang.of(Locale.getDefault().toLanguageTag()))
    val lang: StateFlow<Lang> = current

    /**
     * Null before init, so a pick made then lasts only for this run.
     */
    private var settings: Settings? = null

    /** Brings back the language picked in Settings; called once at start, before the first window. */
    fun init(settings: Settings) {
        this.settings = settings
        // A saved tag goes through Lang.of, so a tag no entry knows comes back as English instead
        // of failing.
        settings.getStringOrNull(KEY)?.let { current.value = Lang.of(it) }
    }

    /** The Language page's choice: shown at once and kept for the next start. */
    fun pick(lang: Lang) {
        current.value = lang
        settings?.putString(KEY, lang.tag)
    }

    /**
     * Takes [tag] as the system language and shows it for this run (the screenshot pass sets each
     * shot's language this way); the language saved in Settings is left as it is.
     */
    fun refreshSystem(tag: String) {
        // Nothing is written to Settings, so the next start returns to the saved pick.
        current.value = Lang.of(tag)
    }

    /**
     * Lookup order: the current table, then English, then the key itself; a key missing from Ja
     * but present in En shows English.
     */
    fun t(key: String): String = tables[current.value]?.get(key) ?: En[key] ?: key
}
