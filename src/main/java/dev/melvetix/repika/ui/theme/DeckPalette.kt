package dev.melvetix.repika.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import java.util.UUID

/** container is the fill, content the text drawn on it and accent the mid tone of marks. */
data class DeckColors(val container: Color, val content: Color, val accent: Color)

/** Eight color sets per theme; a deck's slot comes from [deckPaletteIndex]. */
object DeckPalette {
    /**
     * Both lists must keep exactly eight entries in matching order, because deckPaletteIndex
     * returns 0..7 for either list.
     */
    val light = listOf(
        DeckColors(Color(0xFFEAE0F2), Color(0xFF342741), Color(0xFF70528C)),
        DeckColors(Color(0xFFE1EBDF), Color(0xFF263C32), Color(0xFF486650)),
        DeckColors(Color(0xFFF6E3D6), Color(0xFF47352B), Color(0xFF805C45)),
        DeckColors(Color(0xFFDFE8F2), Color(0xFF293A4B), Color(0xFF4F6784)),
        DeckColors(Color(0xFFF2E0E5), Color(0xFF492D3B), Color(0xFF84556B)),
        DeckColors(Color(0xFFEEE6D6), Color(0xFF443B29), Color(0xFF796437)),
        DeckColors(Color(0xFFDCEDEA), Color(0xFF243E3A), Color(0xFF426C63)),
        DeckColors(Color(0xFFE7E3ED), Color(0xFF353342), Color(0xFF65617B)),
    )
    val dark = listOf(
        DeckColors(Color(0xFF33293E), Color(0xFFF0E7F6), Color(0xFFDBC0ED)),
        DeckColors(Color(0xFF28372F), Color(0xFFE5F0E5), Color(0xFFB2D3B9)),
        DeckColors(Color(0xFF3E2F28), Color(0xFFF7E9DF), Color(0xFFEAC2A7)),
        DeckColors(Color(0xFF283342), Color(0xFFE6EDF7), Color(0xFFBCD0EB)),
        DeckColors(Color(0xFF3D2A34), Color(0xFFF7E6EC), Color(0xFFE7B8CB)),
        DeckColors(Color(0xFF373226), Color(0xFFF2EDDE), Color(0xFFD8CA9F)),
        DeckColors(Color(0xFF243834), Color(0xFFE0F1EB), Color(0xFFA8D7C8)),
        DeckColors(Color(0xFF302D3D), Color(0xFFEDE9F7), Color(0xFFCCC5E6)),
    )
}

/** Stable palette slot for a deck: its UUID's bits folded together with XOR, mod 8. */
internal fun deckPaletteIndex(id: UUID): Int {
    val h = id.mostSignificantBits xor id.leastSignificantBits
    // This folds the upper 32 bits into the lower ones, so every bit of the UUID affects the slot.
    val folded = h xor (h ushr 32)
    // The mask clears the sign bit, so the Int is non-negative and % 8 always gives 0..7.
    return ((folded and 0x7FFFFFFF).toInt()) % 8
}

/** Stable per-deck colors, resolved against the active theme's palette. */
@Composable
internal fun deckColors(id: UUID): DeckColors {
    // The palette is chosen from the background luminance rather than the theme flag, so it
    // follows whatever scheme is active.
    val palette = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) {
        DeckPalette.dark
    } else DeckPalette.light
    return palette[deckPaletteIndex(id)]
}
