/*
 * Checks the Zh, ZhTw and Ja tables against En, key for key and placeholder for placeholder. It
 * also drives the app to show that choosing a language in Settings relabels the visible screen at
 * once. After each test the language is set back to English, so the next test starts from English.
 */
package com.torrerio.shared.i18n

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import net.torrerio.desktop.demoStore
import net.torrerio.desktop.showApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class StringTablesTest {
    @get:Rule val rule = createComposeRule()

    private val tables = mapOf("ZH" to Zh, "ZH_TW" to ZhTw, "JA" to Ja)

    @After fun english() = Strings.refreshSystem("en")

    @Test fun everyTableHasTheEnglishKeysAndPlaceholders() {
        // Collects a string's {word} placeholders, sorted, so a table may reorder them but not
        // drop or rename one; "Hi {name}, {count}" gives [{count}, {name}].
        fun marks(s: String) = Regex("\\{[a-z]+\\}").findAll(s).map { it.value }.sorted().toList()
        for ((name, table) in tables) {
            assertEquals("$name lacks", emptyList<String>(), En.keys.filter { it !in table })
            assertEquals("$name has extra", emptyList<String>(), table.keys.filter { it !in En })
            for ((key, en) in En) assertEquals("$name $key", marks(en), marks(table.getValue(key)))
        }
    }

    @Test fun pickingALanguageRetitlesTheScreenAtOnce() {
        val store = demoStore()
        Strings.init(PropertiesSettings(Properties()))
        rule.showApp(store)
        // hasClickAction picks the rail tab over any other node with the same text.
        rule.onNode(hasText("Settings") and hasClickAction()).performClick()
        rule.onNodeWithText("Language").performClick()
        rule.onNodeWithText("日本語").performClick()
        rule.onNodeWithText("言語").assertExists()
        rule.onNode(hasText("設定") and hasClickAction()).assertExists()
        rule.onNode(hasText("連絡先") and hasClickAction()).assertExists()
        rule.onNodeWithText("繁體中文").performClick()
        rule.onNodeWithText("語言").assertExists()
        rule.onNode(hasText("聯絡人") and hasClickAction()).assertExists()
    }
}
