package com.dordelix.mp3tagedit.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Media;

import com.dordelix.mp3tagedit.Mp3Meta;
import com.dordelix.mp3tagedit.mp3selection.AlbumEntry;
import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the MP3s and albums of the MediaStore and writes saved tags back into it.
 */
public class MediaStoreUtils {

    public static List<Mp3Entry> queryMp3s(Context context) {
        List<Mp3Entry> entries = new ArrayList<>();
        String[] projection = {Media._ID, Media.ALBUM_KEY, Media.TITLE, Media.ARTIST, Media.DATA, Media.ALBUM, Media.ALBUM_ID};
        try (Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection,
                Media.DATA + " LIKE ?", new String[]{"%.mp3"}, Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                Mp3Entry entry = new Mp3Entry();
                entry.mediaStoreId = cursor.getLong(0);
                entry.mediaStoreUri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, entry.mediaStoreId).toString();
                entry.albumKey = cursor.getString(1);
                entry.title = cursor.getString(2);
                entry.artist = cursor.getString(3);
                entry.filepath = cursor.getString(4);
                entry.album = cursor.getString(5);
                entry.albumId = cursor.getLong(6);
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Each album holds the MP3s whose album key is its own.
     */
    public static List<AlbumEntry> joinMp3Albums(Context context) {
        List<Mp3Entry> mp3s = queryMp3s(context);
        List<AlbumEntry> albums = new ArrayList<>();
        String[] projection = {Albums.ALBUM_KEY, Albums.NUMBER_OF_SONGS, Albums.ARTIST, Albums.ALBUM, Albums.ALBUM_ART};
        try (Cursor cursor = context.getContentResolver().query(Albums.EXTERNAL_CONTENT_URI, projection,
                null, null, Albums.ALBUM)) {
            while (cursor != null && cursor.moveToNext()) {
                AlbumEntry album = new AlbumEntry();
                album.key = cursor.getString(0);
                album.numSongs = cursor.getInt(1);
                album.artist = cursor.getString(2);
                album.name = cursor.getString(3);
                album.artFilepath = cursor.getString(4);
                for (Mp3Entry mp3 : mp3s) {
                    if (album.key.equals(mp3.albumKey)) {
                        album.songs.add(mp3);
                    }
                }
                albums.add(album);
            }
        }
        return albums;
    }

    /**
     * Writes title, artist and album into the MediaStore row of uri. False when no row was
     * updated, as for a uri that is not the MediaStore's.
     */
    public static boolean update(ContentResolver resolver, Uri uri, Mp3Meta meta, String oldTitle, String oldArtist) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(Media.TITLE, meta.title);
        values.put(Media.ARTIST, meta.artist);
        values.put(Media.ALBUM, meta.album);
        return resolver.update(uri, values, null, null) > 0;
    }
}
