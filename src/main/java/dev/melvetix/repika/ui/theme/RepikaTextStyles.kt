/*
 * Holds three fixed text styles: a large semibold sans-serif style for figures and two serif
 * flashcard sizes, a 32 sp word and a 24 sp preview.
 */
package dev.melvetix.repika.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object RepikaTextStyles {
    /**
     * The tnum font feature gives every digit the same width, so a changing number keeps its
     * layout instead of shifting sideways.
     */
    val statistic: TextStyle =
        TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.SemiBold,
            fontSize = 32.sp,
            lineHeight = 40.sp,
            fontFeatureSettings = "tnum",
        )

    val flashcardWord: TextStyle =
        TextStyle(
            fontFamily = FontFamily.Serif,
            fontSize = 32.sp,
            lineHeight = 40.sp,
        )

    val flashcardPreview: TextStyle =
        TextStyle(
            fontFamily = FontFamily.Serif,
            fontSize = 24.sp,
            lineHeight = 32.sp,
        )
}
