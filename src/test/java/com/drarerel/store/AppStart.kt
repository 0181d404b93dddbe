package com.drarerel.store

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start command: starts the stand-in backend (stubs/), launches MainActivity under
 * Robolectric (the device's stand-in), waits past the splash and prints the texts of the first
 * screen, top to bottom (below the fold too); where Robolectric's native graphics load (x86_64) it also saves target/start-screen.png.
 */
object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        stubs.StubBackend.start()
        if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
        val result = JUnitCore.runClasses(StartScreen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        stubs.StubBackend.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Run only by [AppStart]; not a test of the suite. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartScreen {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        // Past the splash and the first load: the home screen's section titles are on screen.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("الأقسام").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("── first screen ──")
        texts(root).forEach { println(it) }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val v = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val out = File("target/start-screen.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("── screenshot: ${out.path} ──")
        }
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { if (it.isNullOrEmpty()) emptyList() else listOf(it) } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            n.children.flatMap { texts(it) }
}
