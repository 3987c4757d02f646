package dev.melvetix.repika.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import java.time.ZoneId

/**
 * The app's Room database. RepikaDatabase_Impl is written by hand in Room's generated form; no
 * annotation processor runs. No driver is set, so openHelper stays available to the backup.
 */
@Database(
    entities = [
        DeckEntity::class, FlashcardEntity::class, ReviewStateEntity::class, DeckReviewEntity::class,
        StudySessionEntity::class, SessionCardEntity::class, ReviewLogEntity::class, StudyQuestionEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
@TypeConverters(ExampleConverters::class)
abstract class RepikaDatabase : RoomDatabase() {
    abstract fun deckDao(): DeckDao
    abstract fun flashcardDao(): FlashcardDao
    abstract fun studyDao(): StudyDao
    abstract fun progressDao(): ProgressDao

    companion object {
        @Volatile
        private var instance: RepikaDatabase? = null

        /** One database per process; the migrations date legacy rows in the device's zone. */
        fun getInstance(context: Context): RepikaDatabase = instance ?: synchronized(this) {
            instance ?: ZoneId.systemDefault().let { zone ->
                Room.databaseBuilder(context.applicationContext, RepikaDatabase::class.java, "repika.db")
                    .addMigrations(studyMigration(zone), recognitionMigration, selectionMigration(zone))
                    .build()
            }.also { instance = it }
        }
    }
}
