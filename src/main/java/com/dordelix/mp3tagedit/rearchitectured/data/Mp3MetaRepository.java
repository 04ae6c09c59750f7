/*
 * Gives callers the stored Mp3Meta as LiveData and replaces it on save through the application's
 * shared database.
 */
package com.dordelix.mp3tagedit.rearchitectured.data;

import androidx.lifecycle.LiveData;

import com.dordelix.mp3tagedit.Mp3Meta;
import com.dordelix.mp3tagedit.rearchitectured.Mp3TagEditApplication;

public class Mp3MetaRepository {

    private Mp3Dao dao;

    public Mp3MetaRepository() {
        dao = Mp3TagEditApplication.mp3MetaDatabase.getMp3Dao();
    }

    public LiveData<Mp3Meta> getMp3Meta() {
        return dao.get();
    }

    /**
     * Delete and insert share one transaction, so afterwards the table holds just this row. The
     * call blocks, so it must run off the main thread.
     */
    public void saveMp3Meta(Mp3Meta mp3Meta) {
        Mp3TagEditApplication.mp3MetaDatabase.runInTransaction(() -> {
            dao.deleteAll();
            dao.save(mp3Meta);
        });
    }

}
