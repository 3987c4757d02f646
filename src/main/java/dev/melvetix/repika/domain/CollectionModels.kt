package dev.melvetix.repika.domain

import java.text.Normalizer
import java.util.Locale

fun normalizedText(text: String): String = Normalizer
    .normalize(text, Normalizer.Form.NFC)
    .replace(Regex("[\\s\\p{Z}]+"), " ")
    .trim()
    .lowercase(Locale.ROOT)
