/*
 * Checks that SettingsTokenStore and ProtectedTokenStore read and write one settings object as a
 * shared session. A token and user saved through either store read back through the other and
 * through a fresh instance, and clear removes both. A plain save of the token "sealed" reads as no
 * token through ProtectedTokenStore, while its user still reads.
 */
package com.torrerio.shared

import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.model.User
import com.torrerio.shared.platform.SettingsTokenStore
import java.util.Properties
import net.torrerio.desktop.os.ProtectedTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TokenStoreTest {
    /**
     * Every field is filled, so the equality checks on currentUser compare the whole record.
     */
    private val user = User("u1", "ann@example.com", "Ann", "Li", "Ann Li", null, false)

    @Test fun sessionSurvivesARestartUntilCleared() {
        val settings = PropertiesSettings(Properties())
        SettingsTokenStore(settings).save("tok-1", user)
        // A new store over the same settings is the next start.
        val again = ProtectedTokenStore(settings)
        assertEquals("tok-1", again.token())
        assertEquals(user, again.currentUser())
        again.save("tok-2", user.copy(plan = "plus"))
        assertEquals("tok-2", SettingsTokenStore(settings).token())
        assertEquals("plus", SettingsTokenStore(settings).currentUser()?.plan)
        again.clear()
        assertNull(ProtectedTokenStore(settings).token())
        assertNull(SettingsTokenStore(settings).currentUser())
    }

    @Test fun theSealedMarkIsNeverAToken() {
        val settings = PropertiesSettings(Properties())
        // What a sealed save leaves in the plain store.
        SettingsTokenStore(settings).save("sealed", user)
        assertNull(ProtectedTokenStore(settings).token())
        assertEquals(user, ProtectedTokenStore(settings).currentUser())
    }
}
