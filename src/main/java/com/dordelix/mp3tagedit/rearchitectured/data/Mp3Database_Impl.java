/*
 * Supplies the concrete database. It creates the SQLite schema, checks the Mp3Meta table against
 * the expected columns after a migration, and registers Mp3Meta with the invalidation tracker that
 * drives the DAO's LiveData. RoomOpenHelper calls the delegate's methods while the file is opened
 * and compares the identity hashes to detect schema changes. getMp3Dao builds one DAO on first
 * use, and clearAllTables empties the table away from the main thread.
 */
package com.dordelix.mp3tagedit.rearchitectured.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Mp3Database_Impl extends Mp3Database {
  private volatile Mp3Dao _mp3Dao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate version must equal the @Database version. The two hash strings are checked
    // against the one stored in room_master_table to decide whether the schema on disk matches.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this statement run on a file that already has the table. The column
        // list must agree with validateMigration and the DAO's INSERT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Mp3Meta` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uri` TEXT, `filepath` TEXT, `albumArt` BLOB, `albumArtMimeType` TEXT, `title` TEXT, `artist` TEXT, `album` TEXT, `year` TEXT, `track` TEXT, `composer` TEXT, `publisher` TEXT, `lyrics` TEXT, `audioType` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash, replacing any earlier row with the same id, so later opens
        // have a value to compare.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8e599d63e829950b3290575b0e55209e\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only Mp3Meta; room_master_table stays in place.
        _db.execSQL("DROP TABLE IF EXISTS `Mp3Meta`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialised on this connection, and user
        // callbacks run last so they see a database that is ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before any migration step runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape: id is a non-null INTEGER in primary key position 1, and the other 13
        // columns are nullable and outside the key. There are no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsMp3Meta = new HashMap<String, TableInfo.Column>(14);
        _columnsMp3Meta.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMp3Meta.put("uri", new TableInfo.Column("uri", "TEXT", false, 0));
        _columnsMp3Meta.put("filepath", new TableInfo.Column("filepath", "TEXT", false, 0));
        _columnsMp3Meta.put("albumArt", new TableInfo.Column("albumArt", "BLOB", false, 0));
        _columnsMp3Meta.put("albumArtMimeType", new TableInfo.Column("albumArtMimeType", "TEXT", false, 0));
        _columnsMp3Meta.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsMp3Meta.put("artist", new TableInfo.Column("artist", "TEXT", false, 0));
        _columnsMp3Meta.put("album", new TableInfo.Column("album", "TEXT", false, 0));
        _columnsMp3Meta.put("year", new TableInfo.Column("year", "TEXT", false, 0));
        _columnsMp3Meta.put("track", new TableInfo.Column("track", "TEXT", false, 0));
        _columnsMp3Meta.put("composer", new TableInfo.Column("composer", "TEXT", false, 0));
        _columnsMp3Meta.put("publisher", new TableInfo.Column("publisher", "TEXT", false, 0));
        _columnsMp3Meta.put("lyrics", new TableInfo.Column("lyrics", "TEXT", false, 0));
        _columnsMp3Meta.put("audioType", new TableInfo.Column("audioType", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMp3Meta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMp3Meta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMp3Meta = new TableInfo("Mp3Meta", _columnsMp3Meta, _foreignKeysMp3Meta, _indicesMp3Meta);
        final TableInfo _existingMp3Meta = TableInfo.read(_db, "Mp3Meta");
        // Any difference in names, types, nullability or keys throws, which stops the open instead
        // of running against a mismatched table.
        if (! _infoMp3Meta.equals(_existingMp3Meta)) {
          throw new IllegalStateException("Migration didn't properly handle Mp3Meta(com.dordelix.mp3tagedit.Mp3Meta).\n"
                  + " Expected:\n" + _infoMp3Meta + "\n"
                  + " Found:\n" + _existingMp3Meta);
        }
      }
    }, "8e599d63e829950b3290575b0e55209e", "f17cdf7eebd1d0754a6c758af523cf18");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only Mp3Meta is tracked, with no shadow tables or views. Table names are matched without
    // regard to case, so the DAO's observer on mp3meta receives these changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Mp3Meta");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the DELETE and VACUUM below run synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Mp3Meta`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and VACUUM shrink the file. VACUUM is
      // skipped while an outer transaction is still open, because SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Mp3Dao getMp3Dao() {
    // The volatile field lets this unlocked path see a fully built DAO; the lock is taken only
    // until the first DAO exists.
    if (_mp3Dao != null) {
      return _mp3Dao;
    } else {
      synchronized(this) {
        if(_mp3Dao == null) {
          _mp3Dao = new Mp3Dao_Impl(this);
        }
        return _mp3Dao;
      }
    }
  }
}
