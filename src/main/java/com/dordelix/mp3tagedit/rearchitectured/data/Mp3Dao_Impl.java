/*
 * Implements Mp3Dao against a RoomDatabase by binding Mp3Meta fields to SQL parameters and reading
 * cursor columns back into a new Mp3Meta. Each insert and delete runs in its own transaction,
 * which joins an outer one such as the repository's runInTransaction. The read is wrapped in
 * ComputableLiveData, which reruns the query on the database's query executor whenever the
 * invalidation tracker reports a change to mp3meta. The uri column passes through UriTypeConverter
 * in both directions, album art is a blob, and every other field is text.
 */
package com.dordelix.mp3tagedit.rearchitectured.data;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dordelix.mp3tagedit.Mp3Meta;

import java.util.Set;

public final class Mp3Dao_Impl implements Mp3Dao {
    private final RoomDatabase db;

    /**
     * Built once with the INSERT below and reused by every save; only the bound values change per
     * call.
     */
    private final EntityInsertionAdapter insertionAdapterOfMp3Meta;

    /**
     * Hands out one compiled DELETE through acquire and release, so each acquire must be matched
     * by a release.
     */
    private final SharedSQLiteStatement preparedStmtOfDeleteAll;

    private final UriTypeConverter uriTypeConverter = new UriTypeConverter();

    public Mp3Dao_Impl(RoomDatabase __db) {
        this.db = __db;
        this.insertionAdapterOfMp3Meta = new EntityInsertionAdapter<Mp3Meta>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT assigns the key. For
                // example, a new Mp3Meta with id 0 gets the next free key, while id 5 is inserted
                // as 5 and, under OR ABORT, fails if row 5 already exists.
                return "INSERT OR ABORT INTO `Mp3Meta`(`id`,`uri`,`filepath`,`albumArt`,`albumArtMimeType`,`title`,`artist`,`album`,`year`,`track`,`composer`,`publisher`,`lyrics`,`audioType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Mp3Meta value) {
                // Parameter indexes start at 1 and must follow the column order in createQuery.
                stmt.bindLong(1, value.id);
                final String _tmp = uriTypeConverter.fromUriToString(value.uri);
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp);
                }
                // Each absent field is bound with bindNull, so the column holds SQL NULL and
                // compute reads it back as null.
                if (value.filepath == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.filepath);
                }
                if (value.albumArt == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindBlob(4, value.albumArt);
                }
                if (value.albumArtMimeType == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.albumArtMimeType);
                }
                if (value.title == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.title);
                }
                if (value.artist == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.artist);
                }
                if (value.album == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.album);
                }
                if (value.year == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.year);
                }
                if (value.track == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.track);
                }
                if (value.composer == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.composer);
                }
                if (value.publisher == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.publisher);
                }
                if (value.lyrics == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.lyrics);
                }
                if (value.audioType == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.audioType);
                }
            }
        };
        this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM mp3meta";
                return _query;
            }
        };
    }

    @Override
    public long save(Mp3Meta mp3Meta) {
        // Inside the repository's runInTransaction this joins the outer transaction, so nothing
        // commits until that one ends.
        db.beginTransaction();
        try {
            // Returns the row id; for an id of 0 this is the key AUTOINCREMENT picked.
            long _result = insertionAdapterOfMp3Meta.insertAndReturnId(mp3Meta);
            // If the insert throws, this line is skipped and endTransaction rolls the insert back.
            db.setTransactionSuccessful();
            return _result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // Acquired before the transaction and released in finally, so the shared statement goes
        // back even when executeUpdateDelete throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public LiveData<Mp3Meta> get() {
        // LIMIT 1 yields at most one row, and with no ORDER BY the row returned is not fixed if
        // several exist.
        final String _sql = "SELECT * FROM mp3meta LIMIT 1";
        // Takes no bind arguments; the query object is released only in finalize, so it lives as
        // long as the LiveData wrapper.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<Mp3Meta>(db.getQueryExecutor()) {
            // Created on the first compute and kept in this field because addWeakObserver holds
            // only a weak reference to it.
            private InvalidationTracker.Observer _observer;

            @Override
            protected Mp3Meta compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("mp3meta") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // invalidate schedules compute again, so any insert or delete on
                            // mp3meta delivers a fresh value to observers.
                            invalidate();
                        }
                    };
                    db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = DBUtil.query(db, _statement, false);
                try {
                    // Columns are looked up by name, so their order in the result does not matter;
                    // a missing column throws IllegalArgumentException.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
                    final int _cursorIndexOfFilepath = _cursor.getColumnIndexOrThrow("filepath");
                    final int _cursorIndexOfAlbumArt = _cursor.getColumnIndexOrThrow("albumArt");
                    final int _cursorIndexOfAlbumArtMimeType = _cursor.getColumnIndexOrThrow("albumArtMimeType");
                    final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                    final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
                    final int _cursorIndexOfAlbum = _cursor.getColumnIndexOrThrow("album");
                    final int _cursorIndexOfYear = _cursor.getColumnIndexOrThrow("year");
                    final int _cursorIndexOfTrack = _cursor.getColumnIndexOrThrow("track");
                    final int _cursorIndexOfComposer = _cursor.getColumnIndexOrThrow("composer");
                    final int _cursorIndexOfPublisher = _cursor.getColumnIndexOrThrow("publisher");
                    final int _cursorIndexOfLyrics = _cursor.getColumnIndexOrThrow("lyrics");
                    final int _cursorIndexOfAudioType = _cursor.getColumnIndexOrThrow("audioType");
                    final Mp3Meta _result;
                    // An empty table yields null, so observers must handle a null Mp3Meta before
                    // the first save.
                    if(_cursor.moveToFirst()) {
                        _result = new Mp3Meta();
                        _result.id = _cursor.getInt(_cursorIndexOfId);
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfUri);
                        _result.uri = uriTypeConverter.fromStringToUri(_tmp);
                        _result.filepath = _cursor.getString(_cursorIndexOfFilepath);
                        _result.albumArt = _cursor.getBlob(_cursorIndexOfAlbumArt);
                        _result.albumArtMimeType = _cursor.getString(_cursorIndexOfAlbumArtMimeType);
                        _result.title = _cursor.getString(_cursorIndexOfTitle);
                        _result.artist = _cursor.getString(_cursorIndexOfArtist);
                        _result.album = _cursor.getString(_cursorIndexOfAlbum);
                        _result.year = _cursor.getString(_cursorIndexOfYear);
                        _result.track = _cursor.getString(_cursorIndexOfTrack);
                        _result.composer = _cursor.getString(_cursorIndexOfComposer);
                        _result.publisher = _cursor.getString(_cursorIndexOfPublisher);
                        _result.lyrics = _cursor.getString(_cursorIndexOfLyrics);
                        _result.audioType = _cursor.getString(_cursorIndexOfAudioType);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closing in finally keeps the cursor from leaking when a column lookup
                    // throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the query object to RoomSQLiteQuery's pool once this wrapper is
                // collected.
                _statement.release();
            }
        }.getLiveData();
    }
}
