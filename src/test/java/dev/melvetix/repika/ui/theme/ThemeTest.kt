/*
 * Robolectric tests that render Compose content inside the app's theme wrappers and check what
 * reaches the composition. They cover RepikaAppearance turning AppearanceSettings into the colour
 * scheme, the font scale and LocalReduceMotion, and PaperCard's content colour. They also check
 * that the drawables and the profile_video layout load. Each composable lambda copies the values
 * it reads into local vars of the test, which are asserted once the composition has run.
 */
package dev.melvetix.repika.ui.theme

import android.content.Context
import android.view.LayoutInflater
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.ContextCompat
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.R
import dev.melvetix.repika.data.preferences.AppTheme
import dev.melvetix.repika.data.preferences.AppearanceSettings
import dev.melvetix.repika.data.preferences.ReadingSize
import dev.melvetix.repika.ui.components.PaperCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun appearanceSettingsReachTheRenderedTheme() {
        // settings is snapshot state, so assigning it later recomposes the same content without
        // another setContent call.
        var settings by mutableStateOf(AppearanceSettings(theme = AppTheme.LIGHT))
        var background = Color.Unspecified
        var text = Color.Unspecified
        var fontScale = 0f
        var reduceMotion = false
        // On each composition the lambda copies what the theme provides into the outer vars; the
        // asserts read those copies.
        compose.setContent {
            RepikaAppearance(settings) {
                background = MaterialTheme.colorScheme.background
                text = MaterialTheme.colorScheme.onSurface
                fontScale = LocalDensity.current.fontScale
                reduceMotion = LocalReduceMotion.current
                Text("Repika")
            }
        }
        compose.onNodeWithText("Repika").assertExists()
        // Only the side of 0.5 luminance is checked, not an exact background colour.
        assertTrue(background.luminance() > 0.5f)
        assertEquals(Ink, text)
        // With only the theme set, the expected font scale is 1; the LARGE reading size below
        // expects 1.15.
        assertEquals(1f, fontScale)

        settings = AppearanceSettings(AppTheme.DARK, highContrast = true, readingSize = ReadingSize.LARGE, reduceMotion = true)
        // waitForIdle lets the recomposition caused by the settings change run before the vars are
        // read again.
        compose.waitForIdle()
        assertTrue(background.luminance() < 0.5f)
        assertEquals(Color.White, text)
        assertEquals(1.15f, fontScale)
        assertTrue(reduceMotion)
    }

    @Test
    fun aProminentPaperCardWritesInOnPrimaryContainer() {
        var expected = Color.Unspecified
        var written = Color.Unspecified
        compose.setContent {
            RepikaTheme(darkTheme = false, dynamicColor = false) {
                expected = MaterialTheme.colorScheme.onPrimaryContainer
                // written is captured inside the card's content, so it is the content colour the
                // prominent card provides, which must equal the scheme's onPrimaryContainer.
                PaperCard(prominent = true) { written = LocalContentColor.current }
            }
        }
        compose.waitForIdle()
        assertEquals(expected, written)
    }

    @Test
    fun theSplashThemeRenders() {
        compose.setContent { RepikaTheme(darkTheme = false, dynamicColor = false) { Text("Repika") } }
        compose.onNodeWithText("Repika").assertExists()
    }

    @Test
    fun eachDrawableAndTheVideoLayoutLoad() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        listOf(
            R.drawable.ic_cards, R.drawable.ic_add, R.drawable.ic_avatar, R.drawable.ic_search, R.drawable.ic_nav_home,
            R.drawable.ic_nav_progress, R.drawable.ic_nav_settings, R.drawable.ic_arrow_back, R.drawable.ic_notification_study,
        ).forEach { assertTrue(ContextCompat.getDrawable(context, it)!!.intrinsicWidth > 0) }
        // Inflated with no parent; the root of profile_video must be a PlayerView.
        assertTrue(LayoutInflater.from(context).inflate(R.layout.profile_video, null) is PlayerView)
    }
}
