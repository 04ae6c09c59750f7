/*
 * Plain record for one song: MediaStore id and URI, album key and id, title, artist, file path and
 * album name. toString prints every field, in declaration order, inside braces.
 */
package com.dordelix.mp3tagedit.mp3selection;

public class Mp3Entry {
    public long mediaStoreId;
    public String mediaStoreUri;
    public String albumKey;
    public String title;
    public String artist;
    public String filepath;
    public String album;
    public long albumId;

    @Override
    public String toString() {
        return
            "{"+mediaStoreId+", "+mediaStoreUri+", "+albumKey+", "+title+", "+artist+", "+filepath+", "+album+", "+albumId+"}";
    }
}
