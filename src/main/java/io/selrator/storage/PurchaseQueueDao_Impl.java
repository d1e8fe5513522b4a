/*
 * Keeps a local SQLite queue of store purchases in the `queued_purchases` table, so that each
 * purchase can be held and retried, and reads them back as `QueuedPurchaseEntity` objects. The
 * constructor prepares one insert adapter and three reusable write statements against the shared
 * `RoomDatabase`. Each write method wraps its statement in a transaction that commits only when
 * the statement succeeds. The read methods run a pooled query and map each cursor row to an
 * entity, column by column. A caller typically inserts a row, reads pending rows, records each
 * retry with `updateAttempt`, and deletes the row by receipt token once it is done.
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
public final class PurchaseQueueDao_Impl implements PurchaseQueueDao {
  // Every statement, adapter and query in this class runs against this one database, so all of
  // them share its connection and its transaction state.
  private final RoomDatabase __db;

  // Turns one `QueuedPurchaseEntity` into the 21 bound parameters of the insert statement created
  // in the constructor.
  private final EntityInsertionAdapter<QueuedPurchaseEntity> __insertionAdapterOfQueuedPurchaseEntity;

  // Compiled once and reused by each `deleteByReceiptToken` call. The method must acquire it and
  // release it, so two callers do not bind over each other's arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByReceiptToken;

  // Reused by each `updateAttempt` call under the same acquire and release rule. It changes only
  // the two retry columns and leaves every other column of the row as it was.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAttempt;

  // Reused by `clearAll`. It takes no arguments, so nothing is bound between acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public PurchaseQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter owns the column-to-parameter mapping. Any column added to or removed from the
    // table must be changed in both `createQuery` and `bind`, with the positions kept the same.
    this.__insertionAdapterOfQueuedPurchaseEntity = new EntityInsertionAdapter<QueuedPurchaseEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR IGNORE, a row that breaks a uniqueness or not-null constraint of the table is
        // dropped silently and raises no exception. Inserting the same purchase twice therefore
        // leaves only the first copy.
        return "INSERT OR IGNORE INTO `queued_purchases` (`idempotencyKey`,`receiptToken`,`productId`,`purchaseTime`,`orderId`,`packageName`,`attemptCount`,`lastAttempt`,`appUserId`,`platform`,`country`,`ownershipType`,`priceLocal`,`currency`,`storeOfferId`,`storeOfferType`,`isInIntroOfferPeriod`,`externalUpdatedAtMs`,`receiptOriginalJson`,`receiptSignature`,`willAutoRenew`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QueuedPurchaseEntity entity) {
        // Parameter numbers follow the column list in `createQuery` exactly: idempotencyKey is 1,
        // receiptToken is 2, and so on up to willAutoRenew at 21. A mismatch would put values into
        // the wrong columns without any error. Every nullable reference field is written as SQL
        // NULL rather than skipped, so each of the 21 placeholders always gets a value.
        if (entity.getIdempotencyKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getIdempotencyKey());
        }
        if (entity.getReceiptToken() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getReceiptToken());
        }
        if (entity.getProductId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getProductId());
        }
        // The entity holds purchaseTime, attemptCount and lastAttempt as primitives, so they are
        // bound without a null check and can never be written as NULL.
        statement.bindLong(4, entity.getPurchaseTime());
        if (entity.getOrderId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getOrderId());
        }
        if (entity.getPackageName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPackageName());
        }
        statement.bindLong(7, entity.getAttemptCount());
        statement.bindLong(8, entity.getLastAttempt());
        if (entity.getAppUserId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAppUserId());
        }
        if (entity.getPlatform() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPlatform());
        }
        if (entity.getCountry() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCountry());
        }
        if (entity.getOwnershipType() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getOwnershipType());
        }
        // The boxed `Double` is unboxed only after the null test, so a missing price is stored as
        // NULL and not as 0.0.
        if (entity.getPriceLocal() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, entity.getPriceLocal());
        }
        if (entity.getCurrency() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getCurrency());
        }
        if (entity.getStoreOfferId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getStoreOfferId());
        }
        if (entity.getStoreOfferType() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getStoreOfferType());
        }
        // The nullable boolean becomes three states in SQLite: true is stored as 1, false as 0 and
        // null as NULL. `getAllPending` and `getByReceiptToken` reverse this when they read the
        // row.
        final Integer _tmp = entity.isInIntroOfferPeriod() == null ? null : (entity.isInIntroOfferPeriod() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp);
        }
        // A nullable `Long`, so an unknown timestamp is stored as NULL rather than as 0.
        if (entity.getExternalUpdatedAtMs() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getExternalUpdatedAtMs());
        }
        if (entity.getReceiptOriginalJson() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getReceiptOriginalJson());
        }
        if (entity.getReceiptSignature() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getReceiptSignature());
        }
        // Encoded the same way as isInIntroOfferPeriod: 1, 0 or NULL.
        final Integer _tmp_1 = entity.getWillAutoRenew() == null ? null : (entity.getWillAutoRenew() ? 1 : 0);
        if (_tmp_1 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_1);
        }
      }
    };
    // The statement matches on receiptToken alone, so it removes every queued row that carries
    // that token, however many there are.
    this.__preparedStmtOfDeleteByReceiptToken = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM queued_purchases WHERE receiptToken = ?";
        return _query;
      }
    };
    // Parameter order is attemptCount first, lastAttempt second and receiptToken third.
    // `updateAttempt` binds them in exactly this order.
    this.__preparedStmtOfUpdateAttempt = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        final String _query = "UPDATE queued_purchases SET attemptCount = ?, lastAttempt = ? WHERE receiptToken = ?";
        return _query;
      }
    };
    // The statement has no WHERE clause, so it empties the whole queue.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM queued_purchases";
        return _query;
      }
    };
  }

  // Returns the SQLite rowid of the new row. On Android a statement that inserts nothing returns
  // -1, so a purchase ignored by OR IGNORE comes back as -1. Callers can use this to tell a new
  // row from a duplicate.
  @Override
  public long insert(final QueuedPurchaseEntity purchase) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If this call throws, `setTransactionSuccessful` is never reached, and `endTransaction`
      // then rolls the insert back.
      final long _result = __insertionAdapterOfQueuedPurchaseEntity.insertAndReturnId(purchase);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Always ends the transaction, even on an exception, so the database is never left holding
      // an open transaction.
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByReceiptToken(final String receiptToken) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByReceiptToken.acquire();
    int _argIndex = 1;
    // In SQL, `receiptToken = NULL` is never true, so a null token binds NULL, matches no row and
    // returns 0.
    if (receiptToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, receiptToken);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // The shared statement is returned in an outer finally, so it can be reused even when the
      // transaction fails.
      __preparedStmtOfDeleteByReceiptToken.release(_stmt);
    }
  }

  @Override
  public int updateAttempt(final String receiptToken, final int attemptCount,
      final long lastAttempt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAttempt.acquire();
    int _argIndex = 1;
    // `_argIndex` moves 1, 2, 3 to match the placeholder order of the update statement.
    _stmt.bindLong(_argIndex, attemptCount);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, lastAttempt);
    _argIndex = 3;
    // As with deletion, a null token binds NULL, matches nothing and leaves the count of changed
    // rows at 0.
    if (receiptToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, receiptToken);
    }
    try {
      __db.beginTransaction();
      try {
        // The count of changed rows lets a caller detect a row that was already deleted: the call
        // then returns 0 and writes nothing.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateAttempt.release(_stmt);
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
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
  public List<QueuedPurchaseEntity> getAllPending() {
    final String _sql = "SELECT * FROM queued_purchases";
    // Takes a pooled query object sized for zero arguments. It must be handed back through
    // `release` in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passes no cancellation signal, so the read runs to completion once started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop, and reused for every row. A column
      // missing from the table schema makes this call throw before any row is read.
      final int _cursorIndexOfIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "idempotencyKey");
      final int _cursorIndexOfReceiptToken = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptToken");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseTime");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
      final int _cursorIndexOfLastAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttempt");
      final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
      final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfOwnershipType = CursorUtil.getColumnIndexOrThrow(_cursor, "ownershipType");
      final int _cursorIndexOfPriceLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "priceLocal");
      final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
      final int _cursorIndexOfStoreOfferId = CursorUtil.getColumnIndexOrThrow(_cursor, "storeOfferId");
      final int _cursorIndexOfStoreOfferType = CursorUtil.getColumnIndexOrThrow(_cursor, "storeOfferType");
      final int _cursorIndexOfIsInIntroOfferPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "isInIntroOfferPeriod");
      final int _cursorIndexOfExternalUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUpdatedAtMs");
      final int _cursorIndexOfReceiptOriginalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptOriginalJson");
      final int _cursorIndexOfReceiptSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptSignature");
      final int _cursorIndexOfWillAutoRenew = CursorUtil.getColumnIndexOrThrow(_cursor, "willAutoRenew");
      // The list is presized to the cursor's row count, so adding the rows never grows it.
      final List<QueuedPurchaseEntity> _result = new ArrayList<QueuedPurchaseEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final QueuedPurchaseEntity _item;
        final String _tmpIdempotencyKey;
        // Each nullable column is tested with `isNull` before it is read, so SQL NULL becomes a
        // Java null rather than an empty string or 0.
        if (_cursor.isNull(_cursorIndexOfIdempotencyKey)) {
          _tmpIdempotencyKey = null;
        } else {
          _tmpIdempotencyKey = _cursor.getString(_cursorIndexOfIdempotencyKey);
        }
        final String _tmpReceiptToken;
        if (_cursor.isNull(_cursorIndexOfReceiptToken)) {
          _tmpReceiptToken = null;
        } else {
          _tmpReceiptToken = _cursor.getString(_cursorIndexOfReceiptToken);
        }
        final String _tmpProductId;
        if (_cursor.isNull(_cursorIndexOfProductId)) {
          _tmpProductId = null;
        } else {
          _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        }
        final long _tmpPurchaseTime;
        // Read without an `isNull` check, because the entity field is a primitive `long`.
        _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpLastAttempt;
        _tmpLastAttempt = _cursor.getLong(_cursorIndexOfLastAttempt);
        final String _tmpAppUserId;
        if (_cursor.isNull(_cursorIndexOfAppUserId)) {
          _tmpAppUserId = null;
        } else {
          _tmpAppUserId = _cursor.getString(_cursorIndexOfAppUserId);
        }
        final String _tmpPlatform;
        if (_cursor.isNull(_cursorIndexOfPlatform)) {
          _tmpPlatform = null;
        } else {
          _tmpPlatform = _cursor.getString(_cursorIndexOfPlatform);
        }
        final String _tmpCountry;
        if (_cursor.isNull(_cursorIndexOfCountry)) {
          _tmpCountry = null;
        } else {
          _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        }
        final String _tmpOwnershipType;
        if (_cursor.isNull(_cursorIndexOfOwnershipType)) {
          _tmpOwnershipType = null;
        } else {
          _tmpOwnershipType = _cursor.getString(_cursorIndexOfOwnershipType);
        }
        final Double _tmpPriceLocal;
        if (_cursor.isNull(_cursorIndexOfPriceLocal)) {
          _tmpPriceLocal = null;
        } else {
          // Price is read as a double and boxed only when present, which keeps NULL apart from
          // 0.0.
          _tmpPriceLocal = _cursor.getDouble(_cursorIndexOfPriceLocal);
        }
        final String _tmpCurrency;
        if (_cursor.isNull(_cursorIndexOfCurrency)) {
          _tmpCurrency = null;
        } else {
          _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
        }
        final String _tmpStoreOfferId;
        if (_cursor.isNull(_cursorIndexOfStoreOfferId)) {
          _tmpStoreOfferId = null;
        } else {
          _tmpStoreOfferId = _cursor.getString(_cursorIndexOfStoreOfferId);
        }
        final String _tmpStoreOfferType;
        if (_cursor.isNull(_cursorIndexOfStoreOfferType)) {
          _tmpStoreOfferType = null;
        } else {
          _tmpStoreOfferType = _cursor.getString(_cursorIndexOfStoreOfferType);
        }
        final Boolean _tmpIsInIntroOfferPeriod;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsInIntroOfferPeriod)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsInIntroOfferPeriod);
        }
        // Any nonzero stored integer reads as true: 1 gives true, and so would 2; 0 gives false,
        // and NULL gives null. This reverses the 1/0/NULL encoding used in `bind`.
        _tmpIsInIntroOfferPeriod = _tmp == null ? null : _tmp != 0;
        final Long _tmpExternalUpdatedAtMs;
        if (_cursor.isNull(_cursorIndexOfExternalUpdatedAtMs)) {
          _tmpExternalUpdatedAtMs = null;
        } else {
          _tmpExternalUpdatedAtMs = _cursor.getLong(_cursorIndexOfExternalUpdatedAtMs);
        }
        final String _tmpReceiptOriginalJson;
        if (_cursor.isNull(_cursorIndexOfReceiptOriginalJson)) {
          _tmpReceiptOriginalJson = null;
        } else {
          _tmpReceiptOriginalJson = _cursor.getString(_cursorIndexOfReceiptOriginalJson);
        }
        final String _tmpReceiptSignature;
        if (_cursor.isNull(_cursorIndexOfReceiptSignature)) {
          _tmpReceiptSignature = null;
        } else {
          _tmpReceiptSignature = _cursor.getString(_cursorIndexOfReceiptSignature);
        }
        final Boolean _tmpWillAutoRenew;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfWillAutoRenew)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfWillAutoRenew);
        }
        // Decoded by the same rule as isInIntroOfferPeriod.
        _tmpWillAutoRenew = _tmp_1 == null ? null : _tmp_1 != 0;
        // The constructor arguments follow the table's column order. A change to the entity's
        // constructor must keep this order, because the arguments are passed by position only.
        _item = new QueuedPurchaseEntity(_tmpIdempotencyKey,_tmpReceiptToken,_tmpProductId,_tmpPurchaseTime,_tmpOrderId,_tmpPackageName,_tmpAttemptCount,_tmpLastAttempt,_tmpAppUserId,_tmpPlatform,_tmpCountry,_tmpOwnershipType,_tmpPriceLocal,_tmpCurrency,_tmpStoreOfferId,_tmpStoreOfferType,_tmpIsInIntroOfferPeriod,_tmpExternalUpdatedAtMs,_tmpReceiptOriginalJson,_tmpReceiptSignature,_tmpWillAutoRenew);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping a row throws, so
      // neither stays open after an error.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public QueuedPurchaseEntity getByReceiptToken(final String receiptToken) {
    // LIMIT 1 means that if several rows share a token, only one of them is returned. With no
    // ORDER BY, which one is not specified.
    final String _sql = "SELECT * FROM queued_purchases WHERE receiptToken = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null token binds NULL. Since `= NULL` never matches in SQL, the method then returns null.
    if (receiptToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, receiptToken);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "idempotencyKey");
      final int _cursorIndexOfReceiptToken = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptToken");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseTime");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
      final int _cursorIndexOfLastAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttempt");
      final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
      final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfOwnershipType = CursorUtil.getColumnIndexOrThrow(_cursor, "ownershipType");
      final int _cursorIndexOfPriceLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "priceLocal");
      final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
      final int _cursorIndexOfStoreOfferId = CursorUtil.getColumnIndexOrThrow(_cursor, "storeOfferId");
      final int _cursorIndexOfStoreOfferType = CursorUtil.getColumnIndexOrThrow(_cursor, "storeOfferType");
      final int _cursorIndexOfIsInIntroOfferPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "isInIntroOfferPeriod");
      final int _cursorIndexOfExternalUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUpdatedAtMs");
      final int _cursorIndexOfReceiptOriginalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptOriginalJson");
      final int _cursorIndexOfReceiptSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptSignature");
      final int _cursorIndexOfWillAutoRenew = CursorUtil.getColumnIndexOrThrow(_cursor, "willAutoRenew");
      final QueuedPurchaseEntity _result;
      // `moveToFirst` is false on an empty result, which leads to the null return below instead of
      // an exception.
      if (_cursor.moveToFirst()) {
        final String _tmpIdempotencyKey;
        if (_cursor.isNull(_cursorIndexOfIdempotencyKey)) {
          _tmpIdempotencyKey = null;
        } else {
          _tmpIdempotencyKey = _cursor.getString(_cursorIndexOfIdempotencyKey);
        }
        final String _tmpReceiptToken;
        if (_cursor.isNull(_cursorIndexOfReceiptToken)) {
          _tmpReceiptToken = null;
        } else {
          _tmpReceiptToken = _cursor.getString(_cursorIndexOfReceiptToken);
        }
        final String _tmpProductId;
        if (_cursor.isNull(_cursorIndexOfProductId)) {
          _tmpProductId = null;
        } else {
          _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        }
        final long _tmpPurchaseTime;
        _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpLastAttempt;
        _tmpLastAttempt = _cursor.getLong(_cursorIndexOfLastAttempt);
        final String _tmpAppUserId;
        if (_cursor.isNull(_cursorIndexOfAppUserId)) {
          _tmpAppUserId = null;
        } else {
          _tmpAppUserId = _cursor.getString(_cursorIndexOfAppUserId);
        }
        final String _tmpPlatform;
        if (_cursor.isNull(_cursorIndexOfPlatform)) {
          _tmpPlatform = null;
        } else {
          _tmpPlatform = _cursor.getString(_cursorIndexOfPlatform);
        }
        final String _tmpCountry;
        if (_cursor.isNull(_cursorIndexOfCountry)) {
          _tmpCountry = null;
        } else {
          _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        }
        final String _tmpOwnershipType;
        if (_cursor.isNull(_cursorIndexOfOwnershipType)) {
          _tmpOwnershipType = null;
        } else {
          _tmpOwnershipType = _cursor.getString(_cursorIndexOfOwnershipType);
        }
        final Double _tmpPriceLocal;
        if (_cursor.isNull(_cursorIndexOfPriceLocal)) {
          _tmpPriceLocal = null;
        } else {
          _tmpPriceLocal = _cursor.getDouble(_cursorIndexOfPriceLocal);
        }
        final String _tmpCurrency;
        if (_cursor.isNull(_cursorIndexOfCurrency)) {
          _tmpCurrency = null;
        } else {
          _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
        }
        final String _tmpStoreOfferId;
        if (_cursor.isNull(_cursorIndexOfStoreOfferId)) {
          _tmpStoreOfferId = null;
        } else {
          _tmpStoreOfferId = _cursor.getString(_cursorIndexOfStoreOfferId);
        }
        final String _tmpStoreOfferType;
        if (_cursor.isNull(_cursorIndexOfStoreOfferType)) {
          _tmpStoreOfferType = null;
        } else {
          _tmpStoreOfferType = _cursor.getString(_cursorIndexOfStoreOfferType);
        }
        final Boolean _tmpIsInIntroOfferPeriod;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsInIntroOfferPeriod)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsInIntroOfferPeriod);
        }
        _tmpIsInIntroOfferPeriod = _tmp == null ? null : _tmp != 0;
        final Long _tmpExternalUpdatedAtMs;
        if (_cursor.isNull(_cursorIndexOfExternalUpdatedAtMs)) {
          _tmpExternalUpdatedAtMs = null;
        } else {
          _tmpExternalUpdatedAtMs = _cursor.getLong(_cursorIndexOfExternalUpdatedAtMs);
        }
        final String _tmpReceiptOriginalJson;
        if (_cursor.isNull(_cursorIndexOfReceiptOriginalJson)) {
          _tmpReceiptOriginalJson = null;
        } else {
          _tmpReceiptOriginalJson = _cursor.getString(_cursorIndexOfReceiptOriginalJson);
        }
        final String _tmpReceiptSignature;
        if (_cursor.isNull(_cursorIndexOfReceiptSignature)) {
          _tmpReceiptSignature = null;
        } else {
          _tmpReceiptSignature = _cursor.getString(_cursorIndexOfReceiptSignature);
        }
        final Boolean _tmpWillAutoRenew;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfWillAutoRenew)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfWillAutoRenew);
        }
        _tmpWillAutoRenew = _tmp_1 == null ? null : _tmp_1 != 0;
        // Fields are mapped exactly as in `getAllPending`, so a row read by token and the same row
        // read in the full list produce equal field values.
        _result = new QueuedPurchaseEntity(_tmpIdempotencyKey,_tmpReceiptToken,_tmpProductId,_tmpPurchaseTime,_tmpOrderId,_tmpPackageName,_tmpAttemptCount,_tmpLastAttempt,_tmpAppUserId,_tmpPlatform,_tmpCountry,_tmpOwnershipType,_tmpPriceLocal,_tmpCurrency,_tmpStoreOfferId,_tmpStoreOfferType,_tmpIsInIntroOfferPeriod,_tmpExternalUpdatedAtMs,_tmpReceiptOriginalJson,_tmpReceiptSignature,_tmpWillAutoRenew);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
