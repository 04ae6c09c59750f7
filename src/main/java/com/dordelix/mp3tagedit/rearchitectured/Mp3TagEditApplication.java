/*
 * At process start, puts jaudiotagger into its Android mode and stores the Mp3Database instance in
 * a static field for app-wide use.
 */
package com.dordelix.mp3tagedit.rearchitectured;

import android.app.Application;

import com.dordelix.mp3tagedit.rearchitectured.data.Mp3Database;

import org.jaudiotagger.tag.TagOptionSingleton;

public class Mp3TagEditApplication extends Application {
  public static Mp3Database mp3MetaDatabase;

  @Override
  public void onCreate() {
    super.onCreate();
    TagOptionSingleton.getInstance().setAndroid(true);
    mp3MetaDatabase = Mp3Database.getInstance(this);
  }
}
