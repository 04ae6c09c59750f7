/*
 * Loads one MP3's tags into an editing form, lets the user change the text fields and album art,
 * and saves the result back. The selection comes from the activity-scoped Mp3ViewModel. A fresh
 * start observes mp3Entry and loads from a cached copy of the file, while a recreated fragment
 * restores the persisted meta. mp3MetaLoadedNotifier emits once the meta and its art preview are
 * ready, and both saving and applying newly picked art wait on it. A save that lacks SD card
 * permission launches a prompt and retries on success, and a finished save is reported to the host
 * through OnMp3SavedListener.
 */
package com.dordelix.mp3tagedit.rearchitectured;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.dordelix.mp3tagedit.Mp3Meta;
import com.dordelix.mp3tagedit.NeedSdcardPermissionException;
import com.dordelix.mp3tagedit.PromptSdCardAccessActivity;
import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;
import com.dordelix.mp3tagedit.rearchitectured.viewmodels.Mp3ViewModel;
import com.dordelix.mp3tagedit.util.BitmapUtils;
import com.dordelix.mp3tagedit.util.Optional;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.FileNotFoundException;

import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;

public class Mp3Fragment extends Fragment {
  /**
   * Distinct request codes that onActivityResult uses to tell the image picker's result from the
   * SD card prompt's result.
   */
  private static final int IMAGE_PICKER_REQUEST_CODE = 1338;
  private static final int SDCARD_ACCESS_REQUEST_CODE = 1337;
  private static final String TAG = Mp3Fragment.class.getName();

  private Mp3ViewModel mp3ViewModel;
  private AppCompatActivity activity;
  private OnMp3SavedListener mp3SavedListener;

  private ProgressBar loadingProgressBar;
  private AppCompatImageButton albumImageButton;
  private AppCompatImageView albumArtEditImage;
  private TextInputEditText titleEditText;
  private TextInputEditText artistEditText;
  private TextInputEditText albumEditText;
  private TextInputEditText yearEditText;
  private TextInputEditText trackEditText;
  private TextInputEditText composerEditText;
  private TextInputEditText publisherEditText;
  private TextInputEditText lyricsEditText;
  private FloatingActionButton saveFab;
  private CollapsingToolbarLayout collapsingToolbarLayout;

  private CompositeDisposable disposables = new CompositeDisposable();

  /**
   * Recreated in each onCreateView. As a BehaviorSubject it replays its latest value, so work that
   * subscribes after loading has finished starts at once, and work that subscribed earlier waits.
   */
  private BehaviorSubject<Boolean> mp3MetaLoadedNotifier;

  public interface OnMp3SavedListener {
    void onMp3Saved(final Mp3Meta mp3MetaUpdate);
  }

  @SuppressLint("CheckResult")
  private void loadMp3MetaAsync(Mp3Entry mp3Entry) {
    // The file is first copied to internal storage and the tags are read from that copy. The map
    // then sets the meta's uri to the entry's media-store URI, so the meta refers to the picked
    // entry rather than the cached copy.
    Disposable mp3MetaLoadDisposable = mp3ViewModel.cloneFileToInternalStorage(requireContext(), mp3Entry)
        .flatMap(internalCacheFile -> mp3ViewModel.loadMp3Meta(internalCacheFile))
        .map(mp3Meta -> {
          mp3Meta.uri = Uri.parse(mp3Entry.mediaStoreUri);
          return mp3Meta;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::onMp3MetaLoaded, exception -> {
          loadingProgressBar.setVisibility(View.GONE);
          if (exception instanceof FileNotFoundException) {
            Toast.makeText(getContext(),
                "Can't find MP3 on storage. It may have been removed",
                Toast.LENGTH_SHORT).show();
            Log.w(TAG, "MP3 doesn't exist " + exception);
          } else if (exception instanceof InvalidAudioFrameException) {
            Toast.makeText(getContext(), "Can't open unsupported file", Toast.LENGTH_SHORT).show();
            Log.w(TAG, "Couldn't load MP3 meta. Wrong type of file?");
          } else {
            Toast.makeText(getContext(), "There was a problem opening your file", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Couldn't load MP3 meta", exception);
          }
        });

    disposables.add(mp3MetaLoadDisposable);
  }

  private void onAlbumImageButtonClicked() {
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    startActivityForResult(intent, IMAGE_PICKER_REQUEST_CODE);
  }

  /**
   * Called both after a fresh load and after restoring persisted meta. The text fields are filled
   * at once, while the art preview is decoded on an IO thread. The notifier fires after the
   * preview finishes whether it succeeded or failed, so a failed preview still lets saves go
   * ahead.
   */
  private void onMp3MetaLoaded(final Mp3Meta mp3Meta) {
    saveFab.show();
    albumArtEditImage.setVisibility(View.VISIBLE);
    mp3ViewModel.meta = mp3Meta;
    pushMetaToUi(mp3Meta);
    Disposable loadAlbumImageDisposable = Observable.fromCallable(() -> {
      // Before layout the button can report a size of 0, so 300 pixels is used per side instead;
      // at 300x300 the 360000 bytes of ARGB already fit, and no halving happens.
      int width = albumImageButton.getWidth() > 0 ? albumImageButton.getWidth() : 300;
      int height = albumImageButton.getHeight() > 0 ? albumImageButton.getHeight() : 300;

      // Halve the size until the ARGB bitmap fits into the byte budget
      while (width * height * 4 > 1000000) {
        // For a 1080x1080 button: 4665600 bytes, halved to 540x540 (1166400 bytes), halved again
        // to 270x270 (291600 bytes), which fits.
        width = (int) Math.round(width * 0.5);
        height = (int) Math.round(height * 0.5);
      }
      Log.d(TAG, "L album art for view @ hxw " + height + "x" + width);
      // Tracks without embedded art show the default drawable, decoded at the same bounded size.
      if (mp3Meta.albumArt == null) {
        Bitmap bitmap = BitmapUtils.decodeDownsampledBitmap(getResources(), R.drawable.default_album_art, width, height);
        return Optional.of(bitmap);
      } else {
        Bitmap bitmap = BitmapUtils.decodeDownsampledBitmap(mp3Meta.albumArt, width, height);
        return Optional.of(bitmap);
      }
    })
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(bitmapOptional -> {
        if (bitmapOptional.isPresent()) {
          albumImageButton.setImageBitmap(bitmapOptional.unwrap());
        } else {
          albumImageButton.setImageDrawable(null);
        }
        loadingProgressBar.setVisibility(View.GONE);
        mp3MetaLoadedNotifier.onNext(true);
      }, throwable -> {
        Log.e(TAG, "L ", throwable);
        loadingProgressBar.setVisibility(View.GONE);
        mp3MetaLoadedNotifier.onNext(true);
      });
    disposables.add(loadAlbumImageDisposable);
  }

  /**
   * Only the text fields are filled; album art, file path and URI stay unset (null), so callers
   * merge this onto the loaded meta, which keeps its art's MIME type with the art.
   */
  private Mp3Meta pullMetaFromUi() {
    Mp3Meta meta = new Mp3Meta();
    meta.filepath = null;
    meta.title = titleEditText.getText().toString();
    meta.artist = artistEditText.getText().toString();
    meta.album = albumEditText.getText().toString();
    meta.year = yearEditText.getText().toString();
    meta.track = trackEditText.getText().toString();
    meta.composer = composerEditText.getText().toString();
    meta.publisher = publisherEditText.getText().toString();
    meta.lyrics = lyricsEditText.getText().toString();
    return meta;
  }

  private void pushMetaToUi(Mp3Meta meta) {

    // The collapsing title stays disabled from onCreateView until this point, so the toolbar shows
    // no title before a track's meta arrives.
    collapsingToolbarLayout.setTitleEnabled(true);
    collapsingToolbarLayout.setTitle(meta.title);

    titleEditText.setText(meta.title);
    artistEditText.setText(meta.artist);
    albumEditText.setText(meta.album);
    yearEditText.setText(meta.year);
    trackEditText.setText(meta.track);
    composerEditText.setText(meta.composer);
    publisherEditText.setText(meta.publisher);
    lyricsEditText.setText(meta.lyrics);
  }

  private void saveAsync() {
    // The save button stays hidden for the whole save. It comes back only in the error handler,
    // because on success the listener is notified instead.
    loadingProgressBar.setVisibility(View.VISIBLE);
    saveFab.hide();

    // Wait until the meta has been loaded before saving
    final Disposable saveMp3Disposable = mp3MetaLoadedNotifier.flatMap(aBoolean -> {
      return mp3ViewModel.saveMp3ToUri(getContext());
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(pathArray -> {
          Toast.makeText(getContext(), "Saved MP3", Toast.LENGTH_SHORT).show();
          // forceMediaStoreRescan receives the path array emitted by saveMp3ToUri; a false result
          // is only logged and does not undo the save.
          boolean success = Mp3ViewModel.forceMediaStoreRescan(requireContext().getContentResolver(), pathArray);
          if (!success) {
            Log.w(TAG, "Unable to rescan media files");
          }
          loadingProgressBar.setVisibility(View.GONE);
          if (mp3SavedListener != null) {
            // The listener gets the meta held by the view model, which the save button merged with
            // the form's fields before starting the save.
            mp3SavedListener.onMp3Saved(mp3ViewModel.meta);
          }
        }, exception -> {
          // A missing SD card grant, signalled by either exception type, opens
          // PromptSdCardAccessActivity; onActivityResult then stores the granted URI and calls
          // saveAsync again. The read-only case is recognised only by this exact message text, so
          // any other wording falls to the generic branch.
          if (exception instanceof NeedSdcardPermissionException || exception instanceof SecurityException) {
            startActivityForResult(new Intent(getContext(), PromptSdCardAccessActivity.class), SDCARD_ACCESS_REQUEST_CODE);
          } else if (exception instanceof IllegalArgumentException && "Media is read-only".equals(exception.getMessage())) {
            Toast.makeText(getContext(), "Can't save readonly file. Try navigating to the song in the file picker instead of the Audio tab", Toast.LENGTH_SHORT).show();
            Log.w(TAG, "Failed to save MP3", exception);
          } else {
            Toast.makeText(getContext(), "Couldn't save MP3", Toast.LENGTH_SHORT).show();
            Log.w(TAG, "Failed to save MP3", exception);
          }
          loadingProgressBar.setVisibility(View.GONE);
          saveFab.show();
        });
    disposables.add(saveMp3Disposable);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case SDCARD_ACCESS_REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          // The URI returned by the prompt replaces the view model's sdcardUri before the retry. A
          // cancelled prompt does nothing further, because the error handler has already restored
          // the button.
          mp3ViewModel.sdcardUri = data.getData();
          saveAsync();
        }
        break;
      case IMAGE_PICKER_REQUEST_CODE:
        if (resultCode != Activity.RESULT_OK) {
          break;
        }
        // The save button stays hidden until the new art is stored in the meta or fails to load,
        // so a save cannot run with the old art.
        saveFab.hide();
        final Uri dataUri = data.getData();

        // The chain waits on mp3MetaLoadedNotifier so that mp3ViewModel.meta exists before its art
        // is replaced. The picked image is shown in the album button, converted to bytes, and
        // stored as meta.albumArt with MIME type image/jpeg.
        Disposable loadAlbumImageDisposable = mp3MetaLoadedNotifier.flatMap(aBoolean -> {
          return mp3ViewModel.loadImageFromFile(requireContext().getContentResolver(), dataUri);
        })
          .observeOn(AndroidSchedulers.mainThread())
          .doOnNext(bitmap -> albumImageButton.setImageBitmap(bitmap))
          .subscribeOn(Schedulers.io())
          .flatMap(bitmap -> {
            return mp3ViewModel.convertBitmapToByteArray(bitmap);
          })
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(albumArtByteArray -> {
            saveFab.show();
            mp3ViewModel.meta.albumArt = albumArtByteArray;
            mp3ViewModel.meta.albumArtMimeType = "image/jpeg";
          }, throwable -> {
            saveFab.show();
            Toast.makeText(getContext(), "Unable to set album art", Toast.LENGTH_SHORT).show();
            Log.e(TAG, throwable.toString(), throwable);
          });

        disposables.add(loadAlbumImageDisposable);
        break;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.activity = (AppCompatActivity) getActivity();
    // The host activity must implement OnMp3SavedListener; otherwise this cast throws when the
    // fragment attaches.
    this.mp3SavedListener = (OnMp3SavedListener) getActivity();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Requested from the activity rather than this fragment, so it is the same instance that
    // MainActivity writes mp3Entry into.
    mp3ViewModel = ViewModelProviders.of(activity).get(Mp3ViewModel.class);
    mp3MetaLoadedNotifier = BehaviorSubject.create();

    View view = inflater.inflate(R.layout.fragment_mp3, container, false);
    loadingProgressBar = view.findViewById(R.id.ext_loadingProgressBar);
    albumImageButton = view.findViewById(R.id.ext_albumArtImageButton);
    albumArtEditImage = view.findViewById(R.id.albumArtEditImage);
    titleEditText = view.findViewById(R.id.titleEditText);
    artistEditText = view.findViewById(R.id.artistEditText);
    albumEditText = view.findViewById(R.id.albumEditText);
    yearEditText = view.findViewById(R.id.yearEditText);
    trackEditText = view.findViewById(R.id.trackNumberEditText);
    composerEditText = view.findViewById(R.id.composerEditText);
    publisherEditText = view.findViewById(R.id.publisherEditText);
    lyricsEditText = view.findViewById(R.id.lyricsEditText);
    saveFab = view.findViewById(R.id.ext_saveFab);
    collapsingToolbarLayout = view.findViewById(R.id.fragment_mp3_collapsing_toolbar_layout);
    collapsingToolbarLayout.setTitleEnabled(false);
    collapsingToolbarLayout.setCollapsedTitleTextColor(getResources().getColor(R.color.colorToolbarText));
    collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.colorToolbarText));
    collapsingToolbarLayout.setContentScrimColor(getResources().getColor(R.color.colorPrimary));
    Toolbar toolbar = view.findViewById(R.id.fragment_mp3_toolbar);
    // Each editor view installs its own toolbar as the action bar with up navigation, which
    // MainActivity handles under android.R.id.home.
    activity = (AppCompatActivity) requireActivity();
    activity.setSupportActionBar(toolbar);
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Fix empty MP3 after the screen has been rotated
    if (savedInstanceState != null) {
      // The restored meta goes straight to onMp3MetaLoaded, skipping the file copy and the tag
      // read.
      mp3ViewModel.restoreMeta().observe(getViewLifecycleOwner(), mp3Meta -> {
        onMp3MetaLoaded(mp3Meta);
      });
    } else {
      mp3ViewModel.mp3Entry.observe(getViewLifecycleOwner(), this::loadMp3MetaAsync);
    }

    albumImageButton.setOnClickListener(clickedView -> {
      onAlbumImageButtonClicked();
    });

    saveFab.setOnClickListener(fabView -> {
      // The merge runs before saveAsync, so the meta passed to the listener after a save includes
      // the form's edits.
      mp3ViewModel.meta = Mp3Meta.Merge(mp3ViewModel.meta, pullMetaFromUi());
      saveAsync();
    });
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    activity = null;
    mp3SavedListener = null;
    // Disposing here cancels any load, save or persist still running when the fragment is
    // destroyed; a disposed CompositeDisposable also disposes anything added to it later.
    if (disposables != null && !disposables.isDisposed()) {
      disposables.dispose();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Without meta nothing has been loaded, so there is nothing to persist. Otherwise the form's
    // current text is merged in first, so the persisted copy includes unsaved edits; persistMeta
    // runs on an IO thread, and its failures are only logged.
    if (mp3ViewModel.meta != null) {
      mp3ViewModel.meta = Mp3Meta.Merge(mp3ViewModel.meta, pullMetaFromUi());
      Disposable disposable = Observable.fromCallable(() -> {
        mp3ViewModel.persistMeta();
        return 0;
      })
      .subscribeOn(Schedulers.io())
      .subscribe(result -> {
      }, throwable -> {
        Log.e(TAG, "Can't persist meta: " + throwable.getMessage(), throwable);
      });
      disposables.add(disposable);
    }
  }
}
