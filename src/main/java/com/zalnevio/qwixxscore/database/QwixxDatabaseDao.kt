/*
 * Room queries on the action table. Ids grow with each insert, so getLast returns the newest press
 * or null when the table is empty, and getAllActions lists presses oldest first.
 */
package com.zalnevio.qwixxscore.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface QwixxDatabaseDao {
    @Insert
    fun insert(qwixxAction: QwixxAction)

    @Delete
    fun delete(qwixxAction: QwixxAction)

    @Query("DELETE FROM qwixx_table")
    fun clear()

    @Query("SELECT * FROM qwixx_table ORDER BY actionId DESC LIMIT 1")
    fun getLast(): QwixxAction?

    @Query("SELECT * FROM qwixx_table ORDER BY actionId ASC")
    fun getAllActions() : List<QwixxAction>
}
