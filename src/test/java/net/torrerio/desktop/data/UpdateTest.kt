/*
 * Tests the update check run at start: which release a build is offered, how "later" puts an offer
 * off, and the banner that shows the notes and opens the download. The demo Store's backend is a
 * DemoBackend whose release field each test sets before calling checkUpdate. updateFor is also
 * tested directly, for the newer-build, link and required rules. Prefs.updateLater and the Strings
 * language are both read by the check and the banner, and the language is reset to English after
 * each test.
 */
package net.torrerio.desktop.data

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.network.ReleaseDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.torrerio.desktop.App
import net.torrerio.desktop.demoStore
import net.torrerio.desktop.feature.LocalStore
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.tr
import net.torrerio.desktop.ui.WithLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The update check at start: which release is offered, "later", and the banner. */
class UpdateTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Each test gets a new demo Store, and its backend is cast to DemoBackend so the offered
     * release can be set.
     */
    private val store = demoStore()
    private val demo = store.backend as DemoBackend

    /**
     * Some tests switch the language, so it is put back to English after each one.
     */
    @After fun english() = Strings.refreshSystem("en")

    /**
     * The version name is built from the code, for example "1.12.0". The notes come in a Chinese
     * and an English form, min is the lowest build that may keep running, and the size of
     * 3,000,000 bytes shows as 3 MB.
     */
    private fun release(code: Int, min: Int = 0, url: String = "https://example.invalid/TorreRio.msi") =
        ReleaseDto(code, "1.$code.0", url, "· 通话更稳定", "· Steadier calls", min, 3_000_000L)

    // As at start, on the Swing thread; build 7 is the running one.
    private fun check() = runBlocking(Dispatchers.Main) { store.checkUpdate(7) }

    @Test fun laterPutsOffAnOptionalReleaseButNotARequiredOne() {
        demo.release = release(12)
        check()
        // Build 12 is newer than the running build 7, so the banner offers it.
        assertEquals(12, store.updateBanner?.code)
        store.updateLater()
        assertNull(store.updateBanner)
        // Kept for the next start...
        check()
        // The put-off is stored in Prefs, so a new check inside the window still shows nothing.
        assertNull(store.updateBanner)
        // ...for three days, then it shows again.
        Prefs.updateLater = 12 to System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000
        check()
        assertEquals(12, store.updateBanner?.code)
        // Putting off one release does not put off the next.
        store.updateLater()
        // "later" is tied to one release code, so build 13 is offered even though 12 was just put
        // off.
        demo.release = release(13)
        check()
        assertEquals(13, store.updateBanner?.code)
        // A required release ignores "later".
        store.updateLater()
        // min 13 is above the running build 7, so the release is required and "later" no longer
        // hides it.
        demo.release = release(13, min = 13)
        check()
        assertTrue(store.updateBanner!!.required)
    }

    @Test fun onlyANewerReleaseWithASafeLinkIsOffered() {
        // A release with the same code as the running build is not newer, so nothing is offered.
        assertNull(updateFor(12, release(12)))
        // A build without a number (a dev run) is never offered one.
        assertNull(updateFor(0, release(12)))
        // A plain-http download link is not offered. With localTest, a loopback http link is
        // accepted even with a leading space.
        assertNull(updateFor(7, release(12, url = "http://example.invalid/TorreRio.msi")))
        assertNotNull(updateFor(7, release(12, url = " http://127.0.0.1:8080/TorreRio.msi"), localTest = true))
        // min 8 is above build 7, so this release is required.
        val u = updateFor(7, release(12, min = 8))!!
        assertTrue(u.required)
        assertEquals(3, u.megabytes)
        // A blank version name falls back to the code as text.
        assertEquals("12", updateFor(7, release(12).copy(versionName = " "))!!.name)
    }

    @Test fun bannerNotesFollowTheLanguageAndDownloadOpensTheLink() {
        demo.release = release(12)
        check()
        val opened = mutableListOf<String>()
        val browser = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        rule.setContent {
            // A recording UriHandler takes the browser's place, so the opened link can be checked.
            CompositionLocalProvider(LocalStore provides store, LocalUriHandler provides browser) { WithLanguage { App() } }
        }
        rule.onNodeWithText("· Steadier calls").assertExists()
        // The banner notes follow the current language, and the page recomposes after
        // refreshSystem.
        Strings.refreshSystem("zh-CN")
        rule.onNodeWithText("· 通话更稳定").assertExists()
        Strings.refreshSystem("en")
        rule.onNodeWithText(tr("desk_update_download")).performClick()
        assertEquals(listOf("https://example.invalid/TorreRio.msi"), opened)
        // "later" removes the banner from the screen as well.
        rule.onNodeWithText(tr("desk_update_later")).performClick()
        rule.onNodeWithText("· Steadier calls").assertDoesNotExist()
    }
}
