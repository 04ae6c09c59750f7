/*
 * Declares Room access to the mp3meta table: observe its first row, insert a row and get its id,
 * and delete all rows.
 */
package com.dordelix.mp3tagedit.rearchitectured.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.dordelix.mp3tagedit.Mp3Meta;

@Dao
public interface Mp3Dao {

    @Query("SELECT * FROM mp3meta LIMIT 1")
    LiveData<Mp3Meta> get();

    @Insert
    long save(Mp3Meta mp3Meta);

    @Query("DELETE FROM mp3meta")
    void deleteAll();

}
