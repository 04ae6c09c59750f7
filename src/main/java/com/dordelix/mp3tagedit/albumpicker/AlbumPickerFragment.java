/*
 * Lists MediaStore albums in a two-column grid with prefix search, and reports a tapped album to
 * the host activity through OnAlbumPickedListener. Loading starts in onCreate when storage
 * permissions are held. Otherwise an overlay button asks for them, and onRequestPermissionsResult
 * starts the load once both are granted. The load runs on an IO thread. If a key saved by an
 * earlier instance matches a loaded album, that album is posted to the shared view model before
 * the list reaches the adapter. For as long as a view exists, saved tag edits from the view
 * model's onMp3Saved stream are applied to the adapter.
 */
package com.dordelix.mp3tagedit.albumpicker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.mp3selection.AlbumEntry;
import com.dordelix.mp3tagedit.rearchitectured.viewmodels.Mp3ViewModel;
import com.dordelix.mp3tagedit.util.MediaStoreUtils;
import com.dordelix.mp3tagedit.util.PermissionsUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AlbumPickerFragment extends Fragment implements AlbumRecyclerViewAdapter.OnAlbumItemClickListener {
    private static final String TAG = AlbumPickerFragment.class.getCanonicalName();
    private static final String SAVED_INSTANCE_STATE_ALBUM_KEY = "ALBUM_KEY";
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this fragment's own
     * request.
     */
    private static final int RW_PERMISSION_REQUEST_CODE = 1323;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private RecyclerView albumRecyclerView;
    private EditText searchEditText;
    private View grantPermissionsOverlay;
    private OnAlbumPickedListener albumPickListener;
    /**
     * Null unless onCreate restored it from the saved bundle.
     */
    private String savedAlbumKey;
    /**
     * Cached in onCreate so onCreateView can decide whether to show the permission overlay without
     * checking again.
     */
    private boolean hasPermissions;
    /**
     * Kept apart from the composite so onDestroyView can remove it, and so dispose, just this
     * view-bound subscription.
     */
    private Disposable mp3SavedDisposable;
    private TextWatcher searchTextWatcher;
    private Mp3ViewModel mp3ViewModel;
    /**
     * Outlives each view, so its thumbnail pipeline is stopped only in onDestroy.
     */
    private final AlbumRecyclerViewAdapter albumRecyclerViewAdapter = new AlbumRecyclerViewAdapter();

    public interface OnAlbumPickedListener {
        void onAlbumPicked(AlbumEntry album);
    }

    public AlbumPickerFragment() {
        // Set in the constructor because the adapter is a final field created along with the
        // fragment.
        albumRecyclerViewAdapter.setOnItemClickListener(this);
    }

    private boolean hasPermissions() {
        return PermissionsUtil.hasPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The map step runs on the IO thread, so it must use postValue. If several albums share the
     * saved key, each is posted and the last one wins. The results are appended to the adapter's
     * list, not swapped in. Load errors are ignored and leave the grid as it was.
     */
    private void loadMp3sFromMediaStoreAsync() {
        Disposable disposable = Observable.fromCallable(() -> MediaStoreUtils.joinMp3Albums(requireContext()))
            .subscribeOn(Schedulers.io())
            .map(albums -> {
                // update last selected album
                if (savedAlbumKey != null) {
                    for (AlbumEntry album : albums) {
                        if (album.key.equals(savedAlbumKey)) {
                            mp3ViewModel.album.postValue(album);
                        }
                    }
                }
                return albums;
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(albumRecyclerViewAdapter::addAll, e -> {});
        disposables.add(disposable);
    }

    public static AlbumPickerFragment newInstance() {
        return new AlbumPickerFragment();
    }

    @Override
    public void onAlbumItemClicked(AlbumEntry album) {
        // Taps while detached are ignored, since the listener is cleared in onDetach.
        if (albumPickListener != null) {
            albumPickListener.onAlbumPicked(album);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnAlbumPickedListener, or the cast fails on attach.
        albumPickListener = (OnAlbumPickedListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the key is restored, before the load below starts. The album object itself is found
        // again when the MediaStore load finishes.
        if (savedInstanceState != null) {
            savedAlbumKey = savedInstanceState.getString(SAVED_INSTANCE_STATE_ALBUM_KEY);
        }
        // Checks both read and write storage permissions together, so holding only one counts as
        // not granted.
        hasPermissions = hasPermissions();
        if (hasPermissions) {
            loadMp3sFromMediaStoreAsync();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mp3ViewModel = ViewModelProviders.of(requireActivity()).get(Mp3ViewModel.class);
        View view = inflater.inflate(R.layout.fragment_album_picker, container, false);

        albumRecyclerView = view.findViewById(R.id.album_recycler_view);
        albumRecyclerView.setAdapter(albumRecyclerViewAdapter);
        albumRecyclerView.setHasFixedSize(true);
        // Two columns with rows laid out vertically.
        albumRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL));

        searchEditText = view.findViewById(R.id.searchAlbumEditText);
        grantPermissionsOverlay = view.findViewById(R.id.grantPermissionsOverlay);

        final Button grantPermissionsButton = view.findViewById(R.id.grantRuntimePermissionsButton);
        grantPermissionsButton.setOnClickListener(clickedView -> requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                RW_PERMISSION_REQUEST_CODE));

        // The overlay is shown only when the onCreate check failed. A later grant hides it again.
        if (!hasPermissions) {
            grantPermissionsOverlay.setVisibility(View.VISIBLE);
        }

        // Propagates saved tag edits into the album list, so renamed titles or moved songs show
        // without a reload. It lasts as long as this view; the next view subscribes again.
        mp3SavedDisposable = mp3ViewModel
            .onMp3Saved
            .subscribe(mp3Meta -> albumRecyclerViewAdapter.updateItem(mp3Meta));

        disposables.add(mp3SavedDisposable);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the thumbnail pipeline, so pending decodes no longer update rows.
        albumRecyclerViewAdapter.cleanup();
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter lets the destroyed view tree be released while the adapter itself
        // lives on in the field.
        albumRecyclerView.setAdapter(null);
        albumRecyclerView = null;
        // remove also disposes the subscription, so edits stop reaching the adapter until the next
        // view subscribes.
        disposables.remove(mp3SavedDisposable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        albumPickListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Both permissions must be granted. A request interrupted before the user answers delivers
        // empty results and fails the length check.
        if (requestCode == RW_PERMISSION_REQUEST_CODE && grantResults.length == 2 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            grantPermissionsOverlay.setVisibility(View.GONE);
            hasPermissions = true;
            loadMp3sFromMediaStoreAsync();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher of an earlier resume is replaced, so each keystroke filters once.
        searchEditText.removeTextChangedListener(searchTextWatcher);
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, and an empty query matches every album.
                albumRecyclerViewAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the key is saved, not the album. onCreate restores the key, and the album object is
        // matched again when the next MediaStore load finishes.
        AlbumEntry lastAlbum = mp3ViewModel.album.getValue();
        if (lastAlbum != null) {
            outState.putString(SAVED_INSTANCE_STATE_ALBUM_KEY, lastAlbum.key);
        }
    }
}
