/*
 * Holds one album's metadata and songs, and saves or loads it as Gson JSON in a single fixed file
 * in the app's cache directory, so each save overwrites the previous album. RestoreFromFile throws
 * an IOException when no file has been written yet.
 */
package com.dordelix.mp3tagedit.mp3selection;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumEntry {
    public String key;
    public int numSongs;
    public String artist;
    public String name;
    public String artFilepath;
    public List<Mp3Entry> songs = new ArrayList<>();

    /**
     * Fixed file name; files in the cache directory can be removed by the system, so a restore can
     * fail even after a save.
     */
    private static final String PERSISTENCE_FILENAME = "album";

    public static void PersistToFile(Context context, AlbumEntry entry) throws IOException {
        try (FileWriter fileWriter = new FileWriter(new File(context.getCacheDir(), PERSISTENCE_FILENAME))) {
            Gson gson = new Gson();
            gson.toJson(entry, fileWriter);
        }
    }

    public static AlbumEntry RestoreFromFile(Context context) throws IOException {
        try (FileReader fileReader = new FileReader(new File(context.getCacheDir(), PERSISTENCE_FILENAME))) {
            Gson gson = new Gson();
            // Gson builds the object through the no-argument constructor, so fields absent from
            // the JSON keep their initial values, such as the empty songs list.
            AlbumEntry entry = gson.fromJson(fileReader, AlbumEntry.class);
            return entry;
        }
    }
}
