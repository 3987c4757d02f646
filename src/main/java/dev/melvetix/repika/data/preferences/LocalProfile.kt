package dev.melvetix.repika.data.preferences

/** avatar, file and poster are names of files kept by ProfileMediaStore. */
data class LocalProfile(
    val displayName: String = "",
    val description: String = "",
    val avatar: String? = null,
    val cover: CoverMedia? = null,
    val onboardingCompleted: Boolean = false,
)

data class CoverMedia(val kind: CoverKind, val file: String?, val poster: String?)

enum class CoverKind { IMAGE, GIF, VIDEO }
