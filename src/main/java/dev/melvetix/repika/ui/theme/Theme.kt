/*
 * Builds the app's Material 3 theme from two fixed palettes. RepikaTheme chooses the light or dark
 * palette and can replace its foreground and outline roles for high contrast. It then hands the
 * resulting scheme, a five-step shape scale and Typography to MaterialTheme, which supplies them
 * to everything inside content. The palettes are created once when the file loads and are only
 * read afterwards.
 */
package dev.melvetix.repika.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light palette: several container roles reuse SoftLavender or Paper rather than distinct tones,
 * and any role not named here keeps the lightColorScheme default.
 */
private val LightColors: ColorScheme =
    lightColorScheme(
        primary = Lavender,
        onPrimary = Ivory,
        primaryContainer = SoftLavender,
        onPrimaryContainer = Ink,
        secondary = MutedInk,
        onSecondary = Ivory,
        secondaryContainer = SoftLavender,
        onSecondaryContainer = Ink,
        tertiary = Color(0xFF2D8051),
        onTertiary = Ivory,
        tertiaryContainer = Color(0xFFD9EFDE),
        onTertiaryContainer = Color(0xFF123C24),
        background = Paper,
        onBackground = Ink,
        surface = Ivory,
        onSurface = Ink,
        surfaceVariant = Color(0xFFF0ECE5),
        onSurfaceVariant = MutedInk,
        surfaceTint = Lavender,
        surfaceContainerLowest = Ivory,
        surfaceContainerLow = Paper,
        surfaceContainer = Color(0xFFF0ECE5),
        surfaceContainerHigh = SoftLavender,
        surfaceContainerHighest = SoftLavender,
        outline = PaperOutline,
        outlineVariant = Color(0xFFE2DCE5),
        error = Color(0xFF9C3934),
        onError = Ivory,
    )

/**
 * Dark palette built entirely from literal colors; surfaceContainerLowest equals background and
 * surfaceContainerHigh matches surfaceVariant. Unlike the light palette, it leaves onError at its
 * default.
 */
private val DarkColors: ColorScheme =
    darkColorScheme(
        primary = Color(0xFFD6BDEB),
        onPrimary = Color(0xFF39264F),
        primaryContainer = Color(0xFF3B2F4B),
        onPrimaryContainer = Color(0xFFF4EAFB),
        secondary = Color(0xFFC3B9CA),
        onSecondary = Color(0xFF24212A),
        secondaryContainer = Color(0xFF3B2F4B),
        onSecondaryContainer = Color(0xFFF4EAFB),
        tertiary = Color(0xFF9BD4AA),
        onTertiary = Color(0xFF123C24),
        tertiaryContainer = Color(0xFF1C432C),
        onTertiaryContainer = Color(0xFFBCEFC8),
        background = Color(0xFF19171E),
        onBackground = Color(0xFFEEE9F0),
        surface = Color(0xFF24212A),
        onSurface = Color(0xFFEEE9F0),
        surfaceVariant = Color(0xFF34303B),
        onSurfaceVariant = Color(0xFFC3B9CA),
        surfaceTint = Color(0xFFD6BDEB),
        surfaceContainerLowest = Color(0xFF19171E),
        surfaceContainerLow = Color(0xFF1F1C24),
        surfaceContainer = Color(0xFF2B2632),
        surfaceContainerHigh = Color(0xFF34303B),
        surfaceContainerHighest = Color(0xFF3B3543),
        outline = Color(0xFFA89AAF),
        outlineVariant = Color(0xFF47404E),
        error = Color(0xFFFFB4AB),
    )

/**
 * darkTheme follows the system setting unless a caller passes it. highContrast changes only five
 * text and outline roles, so primary, container and error colors stay as in the base palette in
 * both modes.
 */
@Composable
fun RepikaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    highContrast: Boolean = false,
    @Suppress("UNUSED_PARAMETER") dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Choosing the base palette first lets one set of high-contrast overrides apply to either
    // light or dark.
    val baseScheme = if (darkTheme) DarkColors else LightColors
    val colorScheme =
        if (highContrast) {
            // Stronger foreground and outline colors on top of the base scheme
            val foreground = if (darkTheme) Color.White else Color(0xFF17111E)
            val mutedForeground = if (darkTheme) Color(0xFFF1EAF6) else Color(0xFF302538)
            val outline = if (darkTheme) Color(0xFFD9CBE5) else Color(0xFF574461)
            val outlineVariant = if (darkTheme) Color(0xFFB9A6C8) else Color(0xFF695775)

            // copy builds a new scheme and leaves the shared palette objects unchanged; for
            // example, dark plus high contrast yields onSurface White over the unchanged dark
            // surface.
            baseScheme.copy(
                onBackground = foreground,
                onSurface = foreground,
                onSurfaceVariant = mutedForeground,
                outline = outline,
                outlineVariant = outlineVariant,
            )
        } else {
            // Without high contrast, the shared palette instance is passed on as is.
            baseScheme
        }

    // medium, large and extraLarge reuse RepikaShapes values, while the two smallest Material
    // slots get fixed 8 and 12 dp corner radii.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes =
            Shapes(
                extraSmall = RoundedCornerShape(8.dp),
                small = RoundedCornerShape(12.dp),
                medium = RepikaShapes.control,
                large = RepikaShapes.card,
                extraLarge = RepikaShapes.hero,
            ),
        typography = Typography,
        content = content,
    )
}
