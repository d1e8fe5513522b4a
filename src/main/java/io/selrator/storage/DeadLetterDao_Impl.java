/*
 * Room-generated (room-compiler 2.6.1) implementation of DeadLetterDao over dead_letter_entries.
 */
package io.selrator.storage;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeadLetterDao_Impl implements DeadLetterDao {
  // The database every call here runs against; its transactions wrap the insert and the delete.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeadLetterEntity> __insertionAdapterOfDeadLetterEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public DeadLetterDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Prepares the insert once per DAO; the binding below maps each property to its placeholder in
    // column order.
    this.__insertionAdapterOfDeadLetterEntity = new EntityInsertionAdapter<DeadLetterEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next autoincrement id,
        // while a nonzero id is stored as given. OR IGNORE skips a row that breaks a constraint,
        // such as a duplicate id or a null in a column the table declares NOT NULL, instead of
        // failing.
        return "INSERT OR IGNORE INTO `dead_letter_entries` (`id`,`orderId`,`productId`,`appUserId`,`attemptCount`,`firstQueuedAtMs`,`movedAtMs`,`reason`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final DeadLetterEntity entity) {
        statement.bindLong(1, entity.getId());
        // String columns bind NULL for a null property, since binding a null string would throw.
        if (entity.getOrderId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOrderId());
        }
        if (entity.getProductId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getProductId());
        }
        if (entity.getAppUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAppUserId());
        }
        // Counts and timestamps are bound directly, with no null check.
        statement.bindLong(5, entity.getAttemptCount());
        statement.bindLong(6, entity.getFirstQueuedAtMs());
        statement.bindLong(7, entity.getMovedAtMs());
        if (entity.getReason() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getReason());
        }
      }
    };
    // One shared DELETE statement, reused across calls through acquire and release.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dead_letter_entries";
        return _query;
      }
    };
  }

  @Override
  public long insert(final DeadLetterEntity entry) {
    // Rejects a blocking call made while a suspending Room transaction is in progress.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id, or -1 when OR IGNORE skipped the row.
      final long _result = __insertionAdapterOfDeadLetterEntity.insertAndReturnId(entry);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // If setTransactionSuccessful has not run, ending the transaction rolls the insert back.
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // The statement must be released in the outer finally even if the transaction fails, so the
    // next clearAll can acquire it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<DeadLetterEntity> getAll() {
    // There is no ORDER BY, so callers cannot rely on the row order.
    final String _sql = "SELECT * FROM dead_letter_entries";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
      final int _cursorIndexOfFirstQueuedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "firstQueuedAtMs");
      final int _cursorIndexOfMovedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "movedAtMs");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      // Sized from the row count, so an empty table returns an empty list, never null.
      final List<DeadLetterEntity> _result = new ArrayList<DeadLetterEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeadLetterEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpOrderId;
        // Nullable text columns are read as null when the cell is NULL; numeric columns are read
        // directly, so a NULL there would come back as 0.
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpProductId;
        if (_cursor.isNull(_cursorIndexOfProductId)) {
          _tmpProductId = null;
        } else {
          _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        }
        final String _tmpAppUserId;
        if (_cursor.isNull(_cursorIndexOfAppUserId)) {
          _tmpAppUserId = null;
        } else {
          _tmpAppUserId = _cursor.getString(_cursorIndexOfAppUserId);
        }
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpFirstQueuedAtMs;
        _tmpFirstQueuedAtMs = _cursor.getLong(_cursorIndexOfFirstQueuedAtMs);
        final long _tmpMovedAtMs;
        _tmpMovedAtMs = _cursor.getLong(_cursorIndexOfMovedAtMs);
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        _item = new DeadLetterEntity(_tmpId,_tmpOrderId,_tmpProductId,_tmpAppUserId,_tmpAttemptCount,_tmpFirstQueuedAtMs,_tmpMovedAtMs,_tmpReason);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
