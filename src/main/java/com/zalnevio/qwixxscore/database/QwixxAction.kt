/*
 * Room row for one pressed button. An actionId of 0 lets Room assign the next id on insert.
 */
package com.zalnevio.qwixxscore.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "qwixx_table")
data class QwixxAction(

    @PrimaryKey(autoGenerate = true)
    var actionId: Long = 0L,

    @ColumnInfo(name = "button_id")
    var pressedButton: Int = -1
)
