package dev.melvetix.repika.ui.study

import dev.melvetix.repika.data.preferences.StudySettings
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.domain.review.StudyOverview
import dev.melvetix.repika.domain.review.StudySnapshot
import java.util.UUID

/** LIBRARY leaves the screen to the collection; SETTINGS is the Settings tab. */
enum class StudyRoute { LIBRARY, SETTINGS, SETUP, SESSION, RESULT }

/**
 * busy is true while an action runs; loading while the session on screen has no snapshot yet.
 * mastered is the finished-card count of the open session, null without one. mode, context,
 * difficultOnly, selectedDecks and the method describe the session being set up.
 */
data class StudyUiState(
    val route: StudyRoute = StudyRoute.LIBRARY,
    val busy: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val snapshot: StudySnapshot? = null,
    val overview: StudyOverview? = null,
    val mastered: Int? = null,
    val settings: StudySettings? = null,
    val settingsError: String? = null,
    val mode: ReviewMode = ReviewMode.SCHEDULED,
    val context: StudyContext = StudyContext.SMART,
    val difficultOnly: Boolean = false,
    val selectedDecks: Set<UUID> = emptySet(),
    val methodChosen: Boolean = false,
    val evaluationMethod: EvaluationMethod = EvaluationMethod.CLASSIC,
)
