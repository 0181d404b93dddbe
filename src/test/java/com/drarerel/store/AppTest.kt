package com.drarerel.store

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubBackend

/**
 * Base of the app's tests: the stand-in backend runs on the port that backend.url names, every test
 * starts from its seed and from empty local storage, and [launch] starts the app at MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule val rule: ComposeTestRule = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun cleanState() {
        StubBackend.reset()
        runBlocking { app.ds.edit { it.clear() } }
        Analytics.setEnabled(true)
        // Robolectric keeps this static from test to test; a stale one would hand the view model an old Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Remote config and the palette are process-wide too: every test starts from the defaults, as a fresh install does.
        @Suppress("UNCHECKED_CAST")
        (RemoteCfg::class.java.getDeclaredField("current\$delegate").apply { isAccessible = true }.get(null) as MutableState<RC>).value = RC()
        violet = defViolet; amber = defAmber; bg = defBg; ink = defInk
    }

    /** Closes the app and runs what it left on the main looper, so no DataStore write stays pending. */
    @After fun closeApp() { scenario?.close(); shadowOf(Looper.getMainLooper()).idle() }

    /** Starts MainActivity (with [intent] when given) and waits, past the splash, for [waitFor]. */
    fun launch(intent: Intent? = null, waitFor: String = "الرئيسية"): ActivityScenario<MainActivity> {
        val s = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
        scenario = s
        waitText(waitFor)
        return s
    }

    /** Waits until [text] (a substring) shows on screen. */
    fun waitText(text: String, timeout: Long = 15_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the backend has received a request for [path]. */
    fun waitCall(path: String, timeout: Long = 15_000) = waitFor(timeout) { StubBackend.calls.any { it.endsWith(path) } }

    /** Like rule.waitUntil, but lets the main looper run (coroutines of the app resume there). */
    fun waitFor(timeout: Long = 15_000, cond: () -> Boolean) = rule.waitUntil(timeout) { rule.waitForIdle(); cond() }

    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
        /** Id of seeded product [n] (stubs/seed.json). */
        fun pid(n: Int) = "5eed0000-0000-4000-8000-0000000000%02d".format(n)
    }
}
