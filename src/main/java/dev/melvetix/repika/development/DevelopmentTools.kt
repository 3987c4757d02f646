/*
 * Declares a composable that takes the database, a clock defaulting to UTC and a zone defaulting
 * to the system zone.
 */
package dev.melvetix.repika.development

import androidx.compose.runtime.Composable
import dev.melvetix.repika.data.local.RepikaDatabase
import java.time.Clock
import java.time.ZoneId

@Composable
fun DevelopmentTools(
    db: RepikaDatabase,
    clock: Clock = Clock.systemUTC(),
    zone: ZoneId = ZoneId.systemDefault(),
) {
}
