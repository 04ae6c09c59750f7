/*
 * Shows one album as a cover image, a collapsing toolbar title and a list of its songs, all driven
 * by the album LiveData in the activity-scoped Mp3ViewModel. onCreateView wires the views and
 * observes that album, and each value it delivers reaches onAlbumLoaded, which decodes the cover
 * on an IO thread and fills the song adapter. onPause writes the current album to a file. When the
 * fragment is recreated with saved state, onCreateView reads the file back and sets it on the view
 * model, which leads to onAlbumLoaded again. Every RxJava subscription joins one
 * CompositeDisposable that onDestroy disposes, and song taps go to the hosting MainActivity.
 */
package com.dordelix.mp3tagedit.albumpicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.mp3selection.AlbumEntry;
import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;
import com.dordelix.mp3tagedit.rearchitectured.MainActivity;
import com.dordelix.mp3tagedit.rearchitectured.viewmodels.Mp3ViewModel;
import com.dordelix.mp3tagedit.util.BitmapUtils;
import com.dordelix.mp3tagedit.util.Optional;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AlbumFragment extends Fragment implements AlbumSongRecyclerViewAdapter.OnAlbumSongItemClickListener {
    private static final String TAG = AlbumFragment.class.getCanonicalName();
    /**
     * Holds the cover decode, restore and persist subscriptions. Once disposed in onDestroy, any
     * later add disposes the added subscription at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Created with the fragment rather than with each view, so it survives view recreation and its
     * click listener is set once in onCreate.
     */
    private final AlbumSongRecyclerViewAdapter songRecyclerViewAdapter = new AlbumSongRecyclerViewAdapter();
    private ImageView albumArtImageView;
    private Mp3ViewModel mp3ViewModel;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    public AlbumFragment() { }

    /**
     * Decodes at the image view's size, falling back to 400 for each side that has not been laid
     * out yet: width 1080 and height 0 give 1080x400. A null path decodes the bundled default art
     * instead. Decode errors are swallowed, so the previous image stays.
     */
    private void loadAlbumArtAsync(String artPath) {
        Disposable disposable = Observable.fromCallable(() -> {
            int thumbWidth = 400, thumbHeight = 400;
            if (albumArtImageView.getWidth() > 0) {
                thumbWidth = albumArtImageView.getWidth();
            }
            if (albumArtImageView.getHeight() > 0) {
                thumbHeight = albumArtImageView.getHeight();
            }

            if (artPath == null) {
                return Optional.of(BitmapUtils
                        .decodeDownsampledBitmap(getResources(), R.drawable.default_album_art, thumbWidth,
                                thumbHeight));
            } else {
                return Optional.of(BitmapUtils.decodeDownsampledBitmap(artPath, thumbWidth, thumbHeight));
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(bitmap -> {
                // An empty result clears the image instead of leaving an old album's cover.
                if (bitmap.isPresent()) {
                    albumArtImageView.setImageBitmap(bitmap.unwrap());
                } else {
                    albumArtImageView.setImageDrawable(null);
                }
            }, e -> {});
        disposables.add(disposable);
    }

    /**
     * Runs for every album the LiveData delivers, including the current one when a new view starts
     * observing.
     */
    private void onAlbumLoaded(AlbumEntry album) {
        loadAlbumArtAsync(album.artFilepath);
        collapsingToolbarLayout.setTitle(album.name);
        songRecyclerViewAdapter.setItems(album.songs);
    }

    /**
     * Assumes the host activity is a MainActivity; any other host fails the cast when a song is
     * tapped.
     */
    @Override
    public void onAlbumSongClicked(Mp3Entry mp3Entry) {
        ((MainActivity) requireActivity()).onMp3Picked(mp3Entry);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        songRecyclerViewAdapter.setOnAlbumSongItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so fragments of the same activity that ask for Mp3ViewModel
        // share this album LiveData.
        mp3ViewModel = ViewModelProviders.of(requireActivity()).get(Mp3ViewModel.class);
        View mainView = inflater.inflate(R.layout.fragment_album, container, false);

        collapsingToolbarLayout = mainView.findViewById(R.id.fragment_album_collapsing_toolbar_layout);
        collapsingToolbarLayout.setCollapsedTitleTextColor(getResources().getColor(R.color.colorToolbarText));
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.colorToolbarText));
        collapsingToolbarLayout.setContentScrimColor(getResources().getColor(R.color.colorPrimary));

        Toolbar toolbar = mainView.findViewById(R.id.fragment_album_toolbar);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        // The toolbar is made the activity's action bar again for each new view, with the up arrow
        // enabled.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        albumArtImageView = mainView.findViewById(R.id.fragment_album_art_imageview);
        RecyclerView songRecyclerView = mainView.findViewById(R.id.fragment_album_songs_recyclerview);

        songRecyclerView.setAdapter(songRecyclerViewAdapter);
        songRecyclerView.setHasFixedSize(true);
        songRecyclerView.addItemDecoration(new DividerItemDecoration(songRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        songRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // Tied to the view lifecycle, so the observer is dropped when the view is destroyed and
        // never touches stale views.
        mp3ViewModel.album.observe(getViewLifecycleOwner(), this::onAlbumLoaded);

        // if app was recreated, read latest album's state from disk
        if (savedInstanceState != null) {
            // The file is read on an IO thread, and setValue runs back on the main thread. The
            // observer registered above then calls onAlbumLoaded. A failed read is ignored and
            // leaves the album unchanged.
            Disposable disposable = Observable.fromCallable(() -> AlbumEntry.RestoreFromFile(requireContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(album -> mp3ViewModel.album.setValue(album), e -> {});
            disposables.add(disposable);
        }
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // save album data for potential process recreate
        final AlbumEntry album = mp3ViewModel.album.getValue();

        // Nothing is written while no album has been chosen.
        if (album != null) {
            Disposable disposable = Observable.fromCallable(() -> {
                AlbumEntry.PersistToFile(requireContext(), album);
                // fromCallable may not return null, so the write returns an empty Optional just to
                // complete.
                return Optional.empty();
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(optional -> {},  e -> {});

            disposables.add(disposable);
        }
    }
}
