/*
 * Lists the device's MP3s from the MediaStore in a searchable ListView and forwards a tapped entry
 * to the hosting activity. onCreate builds the Mp3ListAdapter and, when storage permissions are
 * already held, queries the MediaStore on an IO thread. Otherwise onCreateView shows an overlay
 * whose button requests the permissions, and a grant triggers the same load. onCreateView also
 * prepares the shared default-art bitmap and subscribes to the view model's saved events, so
 * edited tags update the list. The RxJava subscriptions go into one CompositeDisposable, which
 * onDestroy disposes together with the adapter's thumbnail pipeline.
 */
package com.dordelix.mp3tagedit.mp3selection;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.rearchitectured.MainActivity;
import com.dordelix.mp3tagedit.rearchitectured.viewmodels.Mp3ViewModel;
import com.dordelix.mp3tagedit.util.BitmapCache;
import com.dordelix.mp3tagedit.util.BitmapLoader;
import com.dordelix.mp3tagedit.util.BitmapUtils;
import com.dordelix.mp3tagedit.util.MediaStoreUtils;
import com.dordelix.mp3tagedit.util.PermissionsUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MediaStorePickerFragment extends Fragment {

    private static final String TAG = MediaStorePickerFragment.class.getName();

    /**
     * Created in onCreate rather than with the view, so the loaded entries and the thumbnail
     * pipeline outlast a recreated view and are simply reattached in onCreateView.
     */
    private Mp3ListAdapter mp3ListViewAdapter;
    private EditText searchEditText;

    // perms
    private static final int RW_PERMISSION_REQUEST_CODE = 2455;
    private View grantPermissionsOverlay;

    /**
     * Created in onCreate and disposed in onDestroy; once disposed, a CompositeDisposable disposes
     * anything added to it afterwards right away.
     */
    private CompositeDisposable disposables;
    private OnMp3PickedListener mp3PickedListener;

    /**
     * Used to scope Mp3ViewModel to the activity, so this fragment receives onMp3Saved from the
     * same instance other screens of that activity use.
     */
    private MainActivity mainActivity;
    private TextWatcher searchTextWatcher;

    public interface OnMp3PickedListener {
        void onMp3Picked(Mp3Entry mp3);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts require the host to be a MainActivity that implements OnMp3PickedListener;
        // any other host makes onAttach throw ClassCastException.
        this.mp3PickedListener = (OnMp3PickedListener) getActivity();
        this.mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.disposables = new CompositeDisposable();
        this.mp3ListViewAdapter = new Mp3ListAdapter(requireContext());
        // Taps in the list pass straight on to the activity listener; onDestroy clears both ends
        // of this link.
        mp3ListViewAdapter.setOnMp3ItemClickedListener((mp3Entry) -> {
            mp3PickedListener.onMp3Picked(mp3Entry);
        });

        // The load starts here only when the permissions are already held; otherwise it waits for
        // a grant in onRequestPermissionsResult.
        if (PermissionsUtil.hasPermission(requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            loadMp3sFromMediaStoreAsync();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_media_store_picker, container, false);

        final Mp3ViewModel mp3ViewModel = ViewModelProviders.of(this.mainActivity)
                .get(Mp3ViewModel.class);

        // decode the default album art once and keep it in the cache
        final BitmapCache bitmapCache = BitmapLoader.getInstance().getBitmapCache();
        // The BITMAP_DEFAULT_ART key is shared with Mp3ListAdapter, which shows it for files
        // without embedded art. It is decoded at 128x128 only when not already cached.
        if (bitmapCache.get(BitmapCache.BITMAP_DEFAULT_ART) == null) {
            // The resource is decoded on an IO thread and stored on the main thread, and the
            // subscription is kept in disposables so it is cancelled if the fragment is destroyed
            // first.
            disposables.add(Observable
                    .fromCallable(() -> BitmapUtils
                            .decodeDownsampledBitmap(getResources(), R.drawable.default_album_art,
                                    128, 128))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((bitmap) -> {
                        bitmapCache.put(BitmapCache.BITMAP_DEFAULT_ART, bitmap);
                    })
            );
        }

        final ListView listView = view.findViewById(R.id.mp3InfoListView);
        listView.setAdapter(mp3ListViewAdapter);

        searchEditText = view.findViewById(R.id.searchSongTextEdit);

        // ui stuff
        ProgressBar progressBar = view.findViewById(R.id.mp3ListLoadingProgressBar);
        // The progress bar is hidden at once, and while the adapter has no rows the ListView shows
        // the empty text view in place of the list.
        progressBar.setVisibility(View.GONE);
        TextView emptyTextView = view.findViewById(R.id.couldntFindMp3TextView);
        listView.setEmptyView(emptyTextView);

        grantPermissionsOverlay = view.findViewById(R.id.grantPermissionsOverlay);
        final Button grantRuntimePermissionsButton = view
                .findViewById(R.id.grantRuntimePermissionsButton);
        grantRuntimePermissionsButton.setOnClickListener((clickedView) -> {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, RW_PERMISSION_REQUEST_CODE);
        });

        if (!PermissionsUtil.hasPermission(requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            grantPermissionsOverlay.setVisibility(View.VISIBLE);
        }

        // When a tag edit is saved, the adapter rewrites the title and artist of the matching
        // stored entries; the subscription lasts until onDestroy disposes it.
        this.disposables.add(mp3ViewModel.onMp3Saved
                .subscribe((meta) -> mp3ListViewAdapter.updateItem(meta)));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both listeners drops the references back to the activity, so taps after
        // destruction go nowhere.
        this.mp3ListViewAdapter.setOnMp3ItemClickedListener(null);
        this.mp3PickedListener = null;
        // Disposal runs only once, and cleanup stops the adapter's thumbnail chain, which is not
        // part of disposables.
        if (disposables != null && !disposables.isDisposed()) {
            mp3ListViewAdapter.cleanup();
            disposables.dispose();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case RW_PERMISSION_REQUEST_CODE:
                // Same two-grant rule as the initial check; on success this also starts the
                // MediaStore load that onCreate skipped.
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    this.grantPermissionsOverlay.setVisibility(View.GONE);
                    this.loadMp3sFromMediaStoreAsync();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher of an earlier resume is replaced, so each keystroke filters once.
        this.searchEditText.removeTextChangedListener(searchTextWatcher);
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-filters from the adapter's full stored list, so deleting
                // characters widens the results again.
                mp3ListViewAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        this.searchEditText.addTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Queries the MediaStore on an IO thread and appends the results to the adapter on the main
     * thread. The error callback is there so a failed query stays here and does not go to RxJava's
     * global error handler.
     */
    private void loadMp3sFromMediaStoreAsync() {
        Disposable mediaStoreLoadDisposable = Observable
                .fromCallable(() -> MediaStoreUtils.queryMp3s(requireContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (mediaStoreEntries) -> {
                            mp3ListViewAdapter.addAll(mediaStoreEntries);
                        },
                        (error) -> {
                            // loading failures leave the list as it is
                        }
                );
        disposables.add(mediaStoreLoadDisposable);
    }
}
