/*
 * Turns stored language codes into Spanish labels for pickers and headers. A fixed list of nine
 * options covers common cases, and any other code falls back to the Spanish display name that
 * Java's Locale gives it.
 */
package dev.melvetix.repika.ui.collection

import java.util.Locale

private val languages = listOf(
    SelectionOption("", "Sin especificar"),
    SelectionOption("es", "Español"),
    SelectionOption("en", "Inglés"),
    SelectionOption("pt", "Portugués"),
    SelectionOption("it", "Italiano"),
    SelectionOption("fr", "Francés"),
    SelectionOption("de", "Alemán"),
    SelectionOption("ja", "Japonés"),
    SelectionOption("ko", "Coreano"),
)

internal fun languageName(code: String?): String {
    if (code.isNullOrBlank()) return "Sin especificar"
    // Fixed entries match case-insensitively, so "EN" gives "Inglés".
    languages.firstOrNull { it.value.equals(code, ignoreCase = true) }?.let { return it.label }
    val displayName = Locale.forLanguageTag(code).getDisplayName(Locale.forLanguageTag("es"))
    // Java returns the tag itself, or a blank name, for a language it does not know, so those
    // codes get a generic label.
    if (displayName.isBlank() || displayName.equals(code, ignoreCase = true)) return "Otro idioma ($code)"
    return "${displayName.replaceFirstChar { it.titlecase(Locale.forLanguageTag("es")) }} ($code)"
}

internal fun languageOptions(current: String): List<SelectionOption> {
    return if (languages.any { it.value == current }) {
        languages
    } else {
        // Appends the current value, so a code outside the list, such as "ru", stays selectable;
        // "" is listed and never appended.
        languages + SelectionOption(current, languageName(current))
    }
}

internal fun languagePair(source: String?, target: String?): String? {
    if (source.isNullOrBlank() && target.isNullOrBlank()) return null
    return "${languageName(source)} → ${languageName(target)}"
}
