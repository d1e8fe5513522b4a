/*
 * Room database holding the queued-purchase and dead-letter tables, shared as one instance per
 * process through getInstance.
 */
package io.selrator.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [QueuedPurchaseEntity::class, DeadLetterEntity::class],
    version = 2,
    exportSchema = false
)
internal abstract class SelraTorDatabase : RoomDatabase() {

    abstract fun purchaseQueueDao(): PurchaseQueueDao
    abstract fun deadLetterDao(): DeadLetterDao

    companion object {
        @Volatile
        private var INSTANCE: SelraTorDatabase? = null

        fun getInstance(context: Context): SelraTorDatabase {
            return INSTANCE ?: synchronized(this) {
                // The first call builds the database on the application context and caches it in
                // INSTANCE. DAO calls may then run on the main thread, and a version change drops
                // the tables instead of migrating them.
                Room.databaseBuilder(
                    context.applicationContext,
                    SelraTorDatabase::class.java,
                    "selrator_sdk.db"
                )
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
