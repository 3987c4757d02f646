/*
 * Scores a card's difficulty from 0 to 1. It blends weighted recent misses (80%) with the lifetime
 * failure rate (20%), after strict checks that the counters and the recent list agree.
 */
package dev.melvetix.repika.domain.review

object DifficultyCalculator {
    fun calculate(totalCorrect: Long, totalFailed: Long, recentResults: List<ReviewResult>): Double {
        require(totalCorrect >= 0 && totalFailed >= 0) { "Review counters must be non-negative" }
        // Guards the sum below against `Long` overflow.
        require(totalCorrect <= Long.MAX_VALUE - totalFailed) { "Review count overflow" }
        val count = totalCorrect + totalFailed
        require(recentResults.size == minOf(5L, count).toInt()) {
            "Expected the last min(5, count) first attempts"
        }
        require(recentResults.count { it == ReviewResult.CORRECT } <= totalCorrect)
        require(recentResults.count { it == ReviewResult.INCORRECT } <= totalFailed)
        // An unreviewed card gets a neutral 0.5.
        if (count == 0L) return .5
        var weighted = 0
        var max = 0
        recentResults.forEachIndexed { index, result ->
            val weight = 5 - index
            max += weight
            if (result == ReviewResult.INCORRECT) weighted += weight
        }
        return (weighted.toDouble() / max * .8 + totalFailed.toDouble() / count * .2).coerceIn(0.0, 1.0)
    }
}
