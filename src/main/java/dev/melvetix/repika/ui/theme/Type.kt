/*
 * Gives the app's Material 3 theme the library's default type styles.
 */
package dev.melvetix.repika.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
