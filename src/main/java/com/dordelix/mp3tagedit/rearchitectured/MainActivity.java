/*
 * Hosts the navigation graph and serves as the callback target for the media-store, album and MP3
 * editor screens. Each pick is written into the activity-scoped Mp3ViewModel before navigating, so
 * the destination finds the selection already set. A save navigates back up and then publishes the
 * updated meta through the view model's onMp3Saved stream. onStart also copies a stored SD card
 * URI from Preferences into the view model.
 */
package com.dordelix.mp3tagedit.rearchitectured;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.dordelix.mp3tagedit.AboutActivity;
import com.dordelix.mp3tagedit.Mp3Meta;
import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.albumpicker.AlbumPickerFragment;
import com.dordelix.mp3tagedit.mp3selection.AlbumEntry;
import com.dordelix.mp3tagedit.mp3selection.MediaStorePickerFragment;
import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;
import com.dordelix.mp3tagedit.rearchitectured.viewmodels.Mp3ViewModel;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class MainActivity extends AppCompatActivity implements
        MediaStorePickerFragment.OnMp3PickedListener,
        Mp3Fragment.OnMp3SavedListener,
        AlbumPickerFragment.OnAlbumPickedListener {

  private static final String TAG = MainActivity.class.getName();

  private final CompositeDisposable disposables = new CompositeDisposable();

  private Mp3ViewModel mp3ViewModel;

  private NavHostFragment navHostFragment;

  private void onIapLoaded(List inappProductDetails) {
  }

  private void loadAd(boolean forceLoad) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Scoped to this activity, so fragments that ask the activity for an Mp3ViewModel share this
    // instance.
    mp3ViewModel = ViewModelProviders.of(this).get(Mp3ViewModel.class);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setElevation(0);
    }

    // The layout must hold a HackyNavHostFragment with this id; a fragment of any other type makes
    // this cast throw.
    navHostFragment = (HackyNavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public void onAlbumPicked(AlbumEntry albumEntry) {
    // Set before navigating, so the album value is already in place when the album screen starts.
    mp3ViewModel.album.setValue(albumEntry);
    NavController navController = navHostFragment.getNavController();
    navController.navigate(R.id.action_multiPickerFragment_to_albumFragment);
  }

  @Override
  public void onMp3Picked(Mp3Entry mp3Entry) {
    // The action depends on where the pick came from: multiPickerFragment and albumFragment each
    // have their own action to mp3Fragment, and a pick made from any other destination is ignored.
    NavController navController = NavHostFragment.findNavController(navHostFragment);
    int currentDestinationId = navController.getCurrentDestination().getId();
    if (currentDestinationId == R.id.multiPickerFragment) {
      mp3ViewModel.mp3Entry.setValue(mp3Entry);
      NavHostFragment.findNavController(navHostFragment)
              .navigate(R.id.action_multiPickerFragment_to_mp3Fragment);
    } else if (currentDestinationId == R.id.albumFragment) {
      mp3ViewModel.mp3Entry.setValue(mp3Entry);
      NavHostFragment.findNavController(navHostFragment)
              .navigate(R.id.action_albumFragment_to_mp3Fragment);
    }
  }

  @Override
  public void onMp3Saved(Mp3Meta mp3MetaUpdate) {
    // Pops the editor off the back stack, using the same up navigation that the toolbar's home
    // button triggers in onOptionsItemSelected.
    NavHostFragment.findNavController(navHostFragment).navigateUp();
    // Notify the media picker that we save the MP3, so it can reload it's state
    mp3ViewModel.onMp3Saved.onNext(mp3MetaUpdate);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Returns true for every item, so unhandled items are also treated as consumed.
    int id = menuItem.getItemId();
    switch (id) {
      case android.R.id.home:
        NavHostFragment.findNavController(navHostFragment).navigateUp();
        break;
      case R.id.action_about:
        startActivity(new Intent(MainActivity.this, AboutActivity.class));
        break;
    }

    return true;
  }

  private static void logIapFailure(Throwable throwable) throws Exception {
    Log.e(TAG, "Failed to load iap", throwable);
  }

  private static void loadIapCallback(MainActivity activity, List iaps) {
    activity.onIapLoaded(iaps);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Preferences prefs = Preferences.getInstance(this);
    if (prefs.isFirstRun()) {
    }
    String sdcardUriStr = prefs.getSdcardUri();
    // A null or empty stored value leaves the view model's sdcardUri unchanged, for example the
    // URI that Mp3Fragment sets after the SD card prompt.
    if (sdcardUriStr != null && !sdcardUriStr.isEmpty()) {
      mp3ViewModel.sdcardUri = Uri.parse(prefs.getSdcardUri());
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  public void onAccepted(boolean forceLoad) {
    loadAd(forceLoad);
  }
}
