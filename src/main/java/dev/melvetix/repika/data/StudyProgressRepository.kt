/*
 * Declares read-only progress queries, each returned as a Flow: an overall summary, one month of
 * activity, history pages with an optional day, one session's detail and reinforcement pages.
 */
package dev.melvetix.repika.data

import dev.melvetix.repika.domain.progress.ActivityMonth
import dev.melvetix.repika.domain.progress.HistoryPage
import dev.melvetix.repika.domain.progress.ProgressSummary
import dev.melvetix.repika.domain.progress.ReinforcementPage
import dev.melvetix.repika.domain.progress.SessionDetail
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID

interface StudyProgressRepository {
    fun observeProgressSummary(): Flow<ProgressSummary>
    fun observeActivity(month: YearMonth): Flow<ActivityMonth>
    fun observeHistory(limit: Int = 20, day: LocalDate? = null): Flow<HistoryPage>
    /**
     * The emitted detail is nullable, so collectors must handle null for an id.
     */
    fun observeHistoryDetail(id: UUID, limit: Int = 20): Flow<SessionDetail?>
    fun observeReinforcement(limit: Int = 20): Flow<ReinforcementPage>
}
