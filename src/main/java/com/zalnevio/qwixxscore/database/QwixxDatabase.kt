/*
 * Room database holding the single action table, built once per process by getInstance and shared
 * after that.
 */
package com.zalnevio.qwixxscore.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [QwixxAction::class], version = 11, exportSchema = false)
abstract class QwixxDatabase : RoomDatabase() {

    abstract val qwixxDatabaseDao: QwixxDatabaseDao

    companion object {

        /**
         * Volatile, so an instance written inside the lock is visible to other threads.
         */
        @Volatile
        private var INSTANCE: QwixxDatabase? = null

        fun getInstance(context: Context): QwixxDatabase {
            synchronized(this) {
                var instance = INSTANCE
                if (instance == null) {
                    // Uses the application context so the cached database never holds an activity.
                    // The destructive fallback means a version change without a migration drops
                    // and recreates the table, discarding stored actions.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        QwixxDatabase::class.java,
                        "sleep_history_database"
                    )
                        .fallbackToDestructiveMigration()

                        .build()
                    INSTANCE = instance
                }
                return instance
            }
        }
    }
}
