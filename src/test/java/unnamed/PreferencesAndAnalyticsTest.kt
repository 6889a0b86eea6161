/*
 * Covers `SessionInfo` and `Analytics`. Preference reads try the encrypted store first and fall
 * back to plain preferences. The scan-session flags decide whether a session is active and whether
 * it is past its idle limit. Analytics log lines carry super properties, and timed events carry
 * durations. The analytics test swaps in a logger that collects messages, and `tearDown` removes
 * it again so it doesn't leak into later tests.
 */
package unnamed

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PreferencesAndAnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        AppLog.loggers = emptyList()
    }

    @Test
    fun preferencesReadEncryptedThenPlainAndTrackTheScanSession() {
        val preferences = SessionInfo(context)
        // Written straight to the plain store, standing in for values saved before encryption was
        // used.
        preferences.plainPrefs.edit().putString("AccessToken", "old").putInt("SuccessCounter", 4).commit()
        assertEquals("old", preferences.getString("AccessToken"))
        // Once written through `setValue`, the new value is read ahead of the plain "old".
        preferences.setValue("AccessToken", "new")
        assertEquals("new", preferences.getString("AccessToken"))
        // Keys never rewritten still come from the plain store.
        assertEquals(4, preferences.getInt("SuccessCounter", 0))
        assertNull(preferences.getString("missing"))

        // The session checks are extension functions declared in `AppUtils`, so they need its
        // scope.
        with(AppUtils) {
            assertFalse(preferences.isActive())
            preferences.setScanStartTime(System.currentTimeMillis())
            // Both a start time and the in-progress flag are set before the session counts as
            // active.
            preferences.setScanInProgress(true)
            assertTrue(preferences.isActive())
        }
        assertFalse(preferences.isPastIdleLimit())
        // The timed-out flag alone is enough to pass the idle limit.
        preferences.setTimedOut(true)
        assertTrue(preferences.isPastIdleLimit())
    }

    @Test
    fun analyticsWritesEventsWithSuperPropertiesAndDurations() {
        val lines = mutableListOf<String>()
        AppLog.loggers = listOf(object : Logger {
            override fun log(level: LogLevel, message: String, data: Any?, error: Throwable?) {
                lines += message
            }
        })
        val analytics = Analytics()
        analytics.superProperties.add("Product" to "dip")
        // The partner is appended as a super property after "Product", which fixes the order seen
        // in the log line.
        analytics.setPartner("acme")
        analytics.track(AnalyticsEvent.SOUND, arrayOf<Any>("On"))
        analytics.startTimer(AnalyticsEvent.DOB_CHAT_TIME, null)
        // Advances Robolectric's clock, so the timer measures exactly 3 seconds without the test
        // waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        analytics.trackEnd(AnalyticsEvent.DOB_CHAT_TIME, emptyArray<Any>(), true)

        // `endsWith` allows for any prefix the log adds; the line holds event name, arguments,
        // then super properties in insertion order.
        assertTrue(lines[0], lines[0].endsWith("Analytics: sound [On] [(Product, dip), (Partner, acme)]"))
        // Passing `true` marks the end event immediate, and its duration is logged in seconds:
        // 3.0.
        assertTrue(lines[1], lines[1].contains("Analytics (immediate): dob chat time [(duration, 3.0)]"))
    }
}
