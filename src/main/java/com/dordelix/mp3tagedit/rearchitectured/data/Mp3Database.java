/*
 * Declares the Room database for the Mp3Meta entity at schema version 3 and hands out one lazily
 * built instance per process.
 */
package com.dordelix.mp3tagedit.rearchitectured.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dordelix.mp3tagedit.Mp3Meta;

@Database(entities = {Mp3Meta.class}, version = 3)
abstract public class Mp3Database extends RoomDatabase {
    abstract public Mp3Dao getMp3Dao();

    private static Mp3Database INSTANCE;

    // Double-checked locking builds the database only once. fallbackToDestructiveMigration
    // recreates the tables when no migration fits the stored version, which discards saved
    // metadata.
    public static Mp3Database getInstance(Context context) {
        if(INSTANCE == null) {
            synchronized (Mp3Database.class) {
                if(INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context, Mp3Database.class, "mp3_database").fallbackToDestructiveMigration().build();
                }
            }
        }
        return INSTANCE;
    }
}
