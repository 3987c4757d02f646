package dev.melvetix.repika.ui.theme

import androidx.compose.ui.graphics.Color

// The light scheme's base colours; the widget draws with the same values.
val Lavender = Color(0xFF604187)
val SoftLavender = Color(0xFFEAE0F2)
val Ivory = Color(0xFFFFFDF8)
val Paper = Color(0xFFF7F4ED)
val Ink = Color(0xFF28242C)
val MutedInk = Color(0xFF5E5766)
val PaperOutline = Color(0xFF7D7486)
