/*
 * Keeps three app settings in one private SharedPreferences file, reached through a single shared
 * instance. getInstance must run before any accessor, and each setting is stored under its Key
 * constant's name. FIRST_RUN and AD_CONSENT hold booleans, SDCARD_URI holds a string, and every
 * writer uses apply.
 */
package com.dordelix.mp3tagedit.rearchitectured;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class Preferences {

    private static final String NAME = "USER_PREFS";
    private static final int VERSION = 1;

    private static Preferences instance = null;
    private SharedPreferences sharedPreferences;

    private Preferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static synchronized Preferences getInstance(Context context) {
        // The file name is NAME with VERSION appended, giving "USER_PREFS1". Changing it reads a
        // different, empty file. Later calls ignore their context.
        if (instance == null)
            instance = new Preferences(context.getSharedPreferences(NAME + VERSION, Context.MODE_PRIVATE));

        return instance;
    }

    /**
     * name() is the stored key, so renaming a constant loses its saved value.
     */
    enum Key {
        FIRST_RUN, AD_CONSENT, SDCARD_URI
    }

    /**
     * Use only for string keys: after their setters have run, reading FIRST_RUN or AD_CONSENT here
     * makes getString throw ClassCastException.
     */
    public String get(Key key) {
        return sharedPreferences.getString(key.name(), null);
    }

    public boolean getAdConsent() {
        return sharedPreferences.getBoolean(Key.AD_CONSENT.name(), false);
    }

    public String getSdcardUri() {
        return sharedPreferences.getString(Key.SDCARD_URI.name(), null);
    }

    /**
     * Defaults to true until setFirstRun(false) has been stored.
     */
    public boolean isFirstRun() {
        return sharedPreferences.getBoolean(Key.FIRST_RUN.name(), true);
    }

    /**
     * apply changes the in-memory values at once and writes the file in the background, so a
     * following read already sees the new value.
     */
    public void put(Key key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key.name(), value);
        editor.apply();
    }

    public void setAdConsent(boolean b) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Key.AD_CONSENT.name(), b);
        editor.apply();
    }

    public void setFirstRun(boolean b) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Key.FIRST_RUN.name(), b);
        editor.apply();
    }

    public void setSdcardUri(Uri uri) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Key.SDCARD_URI.name(), uri.toString());
        editor.apply();
    }

}
