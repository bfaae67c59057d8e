/*
 * Checks Strings: refreshSystem maps a locale tag to a Lang, t falls back to English and then to
 * the key itself, and init brings back a pick stored in its settings.
 */
package com.torrerio.shared

import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Test

class StringsTest {
    @Test fun lookupFallsBackToEnglishThenToTheKey() {
        Strings.refreshSystem("en-US")
        assertEquals(Lang.EN, Strings.lang.value)
        assertEquals("Sign in", Strings.t("sign_in_cta"))
        assertEquals("no_such_key", Strings.t("no_such_key"))
        // A language is picked by its tag; a key no table has still reads as itself.
        Strings.refreshSystem("zh-Hant-HK")
        assertEquals(Lang.ZH_TW, Strings.lang.value)
        assertEquals("no_such_key", Strings.t("no_such_key"))
    }

    @Test fun pickedLanguageIsKeptForTheNextStart() {
        val settings = PropertiesSettings(Properties())
        Strings.init(settings)
        Strings.pick(Lang.JA)
        // The system tag is set to English between the two init calls, so JA after the second init
        // can only come from the settings.
        Strings.refreshSystem("en")
        Strings.init(settings)
        assertEquals(Lang.JA, Strings.lang.value)
    }
}
