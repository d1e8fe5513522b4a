/*
 * Room queries on the dead-letter table: read every row, insert one, or delete every row.
 */
package io.selrator.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DeadLetterDao {

    @Query("SELECT * FROM dead_letter_entries")
    fun getAll(): List<DeadLetterEntity>

    /**
     * Because new rows carry id 0 and get a generated key, a conflict is rare. A skipped insert
     * returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(entry: DeadLetterEntity): Long

    @Query("DELETE FROM dead_letter_entries")
    fun clearAll()
}
