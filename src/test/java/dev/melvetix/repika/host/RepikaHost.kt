package dev.melvetix.repika.host

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import dev.melvetix.repika.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on its host here, Robolectric: not a test (surefire leaves it out unless named
 * with -Dtest=RepikaHost). It launches MainActivity (with the intent action in -Drepika.action),
 * answers the first-start name with -Drepika.name, waits until the screen settles, prints its
 * texts and writes a PNG screenshot to -Drepika.screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RepikaHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context: Application = ApplicationProvider.getApplicationContext()
        // A device's start-up initialises WorkManager through androidx.startup, which Robolectric does not run.
        WorkManager.initialize(context, Configuration.Builder().build())
        val intent = Intent(context, MainActivity::class.java).setAction(System.getProperty("repika.action") ?: Intent.ACTION_MAIN)
        ActivityScenario.launch<MainActivity>(intent).use { screen ->
            var texts = emptyList<String>()
            var steady = 0
            var named = false
            val end = System.currentTimeMillis() + 30_000
            while (steady < 4 && System.currentTimeMillis() < end) {
                Thread.sleep(250)
                compose.waitForIdle()
                if (!named && compose.onAllNodes(hasSetTextAction() and hasText("Nombre o apodo")).fetchSemanticsNodes().isNotEmpty()) {
                    named = true
                    compose.onNode(hasSetTextAction()).performTextInput(System.getProperty("repika.name") ?: "Ada")
                    compose.onNode(hasText("Empezar")).performClick()
                }
                val now = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                steady = if (now.isNotEmpty() && now == texts) steady + 1 else 0
                texts = now
            }
            println("Repika on screen:")
            texts.forEach { println("  $it") }
            val png = File(System.getProperty("repika.screenshot") ?: File(System.getProperty("java.io.tmpdir"), "repika-screen.png").path).absoluteFile
            png.parentFile?.mkdirs()
            screen.onActivity { activity ->
                val decorView = activity.window.decorView
                val shot = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
                decorView.draw(Canvas(shot))
                png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: $png")
        }
    }

    /** The texts of the nodes that are laid out on screen, in reading order. */
    private fun texts(node: SemanticsNode): List<String> {
        val own = if (node.boundsInRoot.isEmpty) emptyList() else {
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
        return own.filter { it.isNotBlank() } + node.children.flatMap(::texts)
    }
}
