/*
 * Room-generated (room-compiler 2.6.1) implementation of SelraTorDatabase: creates and validates
 * the queued_purchases and dead_letter_entries tables and hands out the two DAOs.
 */
package io.selrator.storage;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SelraTorDatabase_Impl extends SelraTorDatabase {
  // Volatile, so a DAO built under the lock in purchaseQueueDao is seen fully by threads that read
  // it outside the lock.
  private volatile PurchaseQueueDao _purchaseQueueDao;

  private volatile DeadLetterDao _deadLetterDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 2; the open helper compares it with the stored version to decide between
    // creating, migrating and validating.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Creates both tables only if they are missing. idempotencyKey is the primary key, so
        // there is one queued purchase per key, and columns without NOT NULL may hold NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `queued_purchases` (`idempotencyKey` TEXT NOT NULL, `receiptToken` TEXT NOT NULL, `productId` TEXT NOT NULL, `purchaseTime` INTEGER NOT NULL, `orderId` TEXT NOT NULL, `packageName` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `lastAttempt` INTEGER NOT NULL, `appUserId` TEXT NOT NULL, `platform` TEXT NOT NULL, `country` TEXT, `ownershipType` TEXT, `priceLocal` REAL, `currency` TEXT, `storeOfferId` TEXT, `storeOfferType` TEXT, `isInIntroOfferPeriod` INTEGER, `externalUpdatedAtMs` INTEGER, `receiptOriginalJson` TEXT, `receiptSignature` TEXT, `willAutoRenew` INTEGER, PRIMARY KEY(`idempotencyKey`))");
        // id is AUTOINCREMENT, so ids are not reused after deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dead_letter_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `orderId` TEXT NOT NULL, `productId` TEXT NOT NULL, `appUserId` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `firstQueuedAtMs` INTEGER NOT NULL, `movedAtMs` INTEGER NOT NULL, `reason` TEXT NOT NULL)");
        // The master table stores the schema identity string, the same one passed to
        // RoomOpenHelper below, which later opens compare against.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // OR REPLACE keeps a single row under the fixed id, so running creation again overwrites
        // that row rather than adding another.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b1de2d353129a456b7a7140c7dca247e')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when a migration is destructive: both tables are dropped, the master table is left,
        // and each registered callback is told.
        db.execSQL("DROP TABLE IF EXISTS `queued_purchases`");
        db.execSQL("DROP TABLE IF EXISTS `dead_letter_entries`");
        // mCallbacks may be null when no callback was registered, hence the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Callbacks are told that the database was just created, after the tables exist.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open database is kept before the tracker starts, since the tracker is set up on this
        // connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before a migration runs; the tables here declare
        // no FTS.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to redo after migrating, as no FTS tables or views are defined here.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Describes the columns the entity expects: name, type, NOT NULL flag and primary-key
        // position. A position of 1 marks idempotencyKey as the only key column, and 0 means a
        // column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsQueuedPurchases = new HashMap<String, TableInfo.Column>(21);
        // Each default value is null, matching the create statements, which give no DEFAULT.
        _columnsQueuedPurchases.put("idempotencyKey", new TableInfo.Column("idempotencyKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("receiptToken", new TableInfo.Column("receiptToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("productId", new TableInfo.Column("productId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("purchaseTime", new TableInfo.Column("purchaseTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("orderId", new TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("lastAttempt", new TableInfo.Column("lastAttempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("appUserId", new TableInfo.Column("appUserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("platform", new TableInfo.Column("platform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // From here on the columns are nullable, matching the create statement.
        _columnsQueuedPurchases.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("ownershipType", new TableInfo.Column("ownershipType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("priceLocal", new TableInfo.Column("priceLocal", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("currency", new TableInfo.Column("currency", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("storeOfferId", new TableInfo.Column("storeOfferId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("storeOfferType", new TableInfo.Column("storeOfferType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("isInIntroOfferPeriod", new TableInfo.Column("isInIntroOfferPeriod", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("externalUpdatedAtMs", new TableInfo.Column("externalUpdatedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("receiptOriginalJson", new TableInfo.Column("receiptOriginalJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("receiptSignature", new TableInfo.Column("receiptSignature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueuedPurchases.put("willAutoRenew", new TableInfo.Column("willAutoRenew", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQueuedPurchases = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQueuedPurchases = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQueuedPurchases = new TableInfo("queued_purchases", _columnsQueuedPurchases, _foreignKeysQueuedPurchases, _indicesQueuedPurchases);
        // Reads the table's real structure from SQLite and compares it with the expected one. Any
        // difference fails validation at once, and the dead-letter table is then not checked.
        final TableInfo _existingQueuedPurchases = TableInfo.read(db, "queued_purchases");
        if (!_infoQueuedPurchases.equals(_existingQueuedPurchases)) {
          // The message names the table and entity class and prints the expected and the found
          // structure.
          return new RoomOpenHelper.ValidationResult(false, "queued_purchases(io.selrator.storage.QueuedPurchaseEntity).\n"
                  + " Expected:\n" + _infoQueuedPurchases + "\n"
                  + " Found:\n" + _existingQueuedPurchases);
        }
        // Checked only after queued_purchases matched; all eight columns are NOT NULL, with id as
        // the key.
        final HashMap<String, TableInfo.Column> _columnsDeadLetterEntries = new HashMap<String, TableInfo.Column>(8);
        _columnsDeadLetterEntries.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeadLetterEntries.put("orderId", new TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeadLetterEntries.put("productId", new TableInfo.Column("productId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeadLetterEntries.put("appUserId", new TableInfo.Column("appUserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeadLetterEntries.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeadLetterEntries.put("firstQueuedAtMs", new TableInfo.Column("firstQueuedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeadLetterEntries.put("movedAtMs", new TableInfo.Column("movedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeadLetterEntries.put("reason", new TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeadLetterEntries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeadLetterEntries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeadLetterEntries = new TableInfo("dead_letter_entries", _columnsDeadLetterEntries, _foreignKeysDeadLetterEntries, _indicesDeadLetterEntries);
        final TableInfo _existingDeadLetterEntries = TableInfo.read(db, "dead_letter_entries");
        if (!_infoDeadLetterEntries.equals(_existingDeadLetterEntries)) {
          return new RoomOpenHelper.ValidationResult(false, "dead_letter_entries(io.selrator.storage.DeadLetterEntity).\n"
                  + " Expected:\n" + _infoDeadLetterEntries + "\n"
                  + " Found:\n" + _existingDeadLetterEntries);
        }
        // Both tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b1de2d353129a456b7a7140c7dca247e", "cd315bd33d560b484ed8b64246aaed8e");
    // The helper gets the database name from the config and the callback above, which runs the
    // create, migrate and validate steps.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The configured factory decides the concrete SQLite helper.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so invalidation is tracked for the two real tables
    // only.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to either of these tables are what the tracker reports to observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "queued_purchases","dead_letter_entries");
  }

  @Override
  public void clearAllTables() {
    // Clearing is blocking I/O and is refused on the main thread.
    super.assertNotMainThread();
    // Opening the writable database here also runs creation or migration if that has not happened
    // yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `queued_purchases`");
      _db.execSQL("DELETE FROM `dead_letter_entries`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves logged pages into the main file
      // before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it runs only when no outer transaction is still open
      // on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO maps to its own empty converter list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PurchaseQueueDao.class, PurchaseQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeadLetterDao.class, DeadLetterDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: no auto-migrations are declared for this schema.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PurchaseQueueDao purchaseQueueDao() {
    // Double-checked locking: the fast path returns the cached DAO without locking, and the second
    // check under the lock stops two threads from each building one.
    if (_purchaseQueueDao != null) {
      return _purchaseQueueDao;
    } else {
      synchronized(this) {
        if(_purchaseQueueDao == null) {
          // The DAO is built with this database, so its statements run on this instance's
          // connection and transactions.
          _purchaseQueueDao = new PurchaseQueueDao_Impl(this);
        }
        return _purchaseQueueDao;
      }
    }
  }

  @Override
  public DeadLetterDao deadLetterDao() {
    // Same lazy, locked creation as purchaseQueueDao, so each database hands out one
    // DeadLetterDao.
    if (_deadLetterDao != null) {
      return _deadLetterDao;
    } else {
      synchronized(this) {
        if(_deadLetterDao == null) {
          _deadLetterDao = new DeadLetterDao_Impl(this);
        }
        return _deadLetterDao;
      }
    }
  }
}
