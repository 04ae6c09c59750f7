package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/**
 * Stand-in for the device's MediaStore (authority "media"), for the tests and the start only.
 * On creation it indexes the MP3 files below musicFolder (and removableFolder) into an in-memory
 * SQLite database, reading their tags with jaudiotagger as the device's scanner would: a file
 * without a title shows its file name, one without an album its folder's name. It answers queries
 * on MediaStore.Audio.Media and MediaStore.Audio.Albums, updates of a row and openFile of a row's
 * file. Writes to files below removableFolder are refused with SecurityException, as a device
 * refuses them without SD-card access.
 */
public class MediaStoreStub extends ContentProvider {
    /** Settings, read on creation: the folder indexed, and the folder that is a removable volume. */
    public static File musicFolder;
    public static File removableFolder;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " title TEXT, artist TEXT, album TEXT, album_id INTEGER, album_key TEXT, album_art TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, album_key,"
                + " count(*) AS numsongs, max(album_art) AS album_art FROM audio GROUP BY album_id");
        index(musicFolder);
        index(removableFolder);
        return true;
    }

    private void index(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                index(file);
            } else if (file.getName().toLowerCase().endsWith(".mp3")) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", file.getName());
                values.put("_size", file.length());
                values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
                values.put("artist", "<unknown>");
                values.put("album", folder.getName());
                try {
                    Tag tag = AudioFileIO.read(file).getTag();
                    for (String[] column : new String[][]{{"title", tag.getFirst(FieldKey.TITLE)},
                            {"artist", tag.getFirst(FieldKey.ARTIST)}, {"album", tag.getFirst(FieldKey.ALBUM)}}) {
                        if (!column[1].isEmpty()) {
                            values.put(column[0], column[1]);
                        }
                    }
                    Artwork art = tag.getFirstArtwork();
                    if (art != null) {
                        File artFile = new File(getContext().getCacheDir(), "albumart-" + file.getName() + ".img");
                        Files.write(artFile.toPath(), art.getBinaryData());
                        values.put("album_art", artFile.getAbsolutePath());
                    }
                } catch (Exception untaggedOrUnreadable) {
                    // indexed with the names above
                }
                withAlbumKey(values);
                db.insert("audio", null, values);
            }
        }
    }

    /** The album's key and id follow its name, as the device's scanner gives them. */
    private void withAlbumKey(ContentValues values) {
        String key = values.getAsString("album").toLowerCase();
        values.put("album_key", key);
        long id = DatabaseUtils.longForQuery(db, "SELECT coalesce(max(album_id), 0) FROM audio WHERE album_key = ?", new String[]{key});
        values.put("album_id", id != 0 ? id : DatabaseUtils.longForQuery(db, "SELECT coalesce(max(album_id), 0) + 1 FROM audio", null));
    }

    /** content://media/external/audio/media[/id] reads the audio table, .../albums[/id] the album view. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(2).equals("albums") ? "albums" : "audio";
        if (uri.getPathSegments().size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values.containsKey("album")) {
            withAlbumKey(values);
        }
        return db.update("audio", values, DatabaseUtils.concatenateWhere(selection, "_id = ?"),
                DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = DatabaseUtils.stringForQuery(db, "SELECT _data FROM audio WHERE _id = ?", new String[]{uri.getLastPathSegment()});
        if (mode.contains("w") && removableFolder != null && path.startsWith(removableFolder.getAbsolutePath() + File.separator)) {
            throw new SecurityException("No write access to the removable volume: " + path);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }
}
