/*
 * Converts between a Uri and its string form so that Room can store the uri column as TEXT.
 */
package com.dordelix.mp3tagedit.rearchitectured.data;

import android.net.Uri;

import androidx.room.TypeConverter;

public class UriTypeConverter {


    @TypeConverter
    public Uri fromStringToUri(String uri) {
        return Uri.parse(uri);
    }

    @TypeConverter
    public String fromUriToString(Uri uri) {
        return uri.toString();
    }

}
