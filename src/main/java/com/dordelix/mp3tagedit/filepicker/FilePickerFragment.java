/*
 * Lets the user pick one MP3 through the system document picker and hands it to the hosting
 * activity as an Mp3Entry that carries only the document URI. onCreateView wires a browse button
 * and a storage-permission button, and it shows a permission overlay when PermissionsUtil reports
 * the permissions as not held. onRequestPermissionsResult hides that overlay once both are
 * granted. startSafBrowser and onActivityResult form the pick round trip, tied together by a
 * request code, and onAttach and onDestroy set and clear the activity listener.
 */
package com.dordelix.mp3tagedit.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.mp3selection.MediaStorePickerFragment;
import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;
import com.dordelix.mp3tagedit.util.PermissionsUtil;

public class FilePickerFragment extends Fragment {
    /**
     * Request codes that route results back to the right handler; the two values differ, so a
     * document pick is never taken for a permission prompt.
     */
    private static final int REQUEST_CODE_SAF_READ_FILE = 3024;
    private static final int REQUEST_CODE_RW_PERMISSION = 2234;

    private MediaStorePickerFragment.OnMp3PickedListener listener;
    /**
     * Held from onCreateView until onDestroyView so the permission result can hide it, then
     * cleared so the fragment keeps no reference to the old view tree.
     */
    private View grantPermissionsOverlay;

    private static final String TAG = FilePickerFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_file_picker, container, false);

        final Button browseSafButton = view.findViewById(R.id.browseSafButton);
        browseSafButton.setOnClickListener((clickedView) -> {
            startSafBrowser();
        });

        grantPermissionsOverlay = view.findViewById(R.id.grantPermissionsOverlay);
        final Button grantRuntimePermissionsButton = view.findViewById(R.id.grantRuntimePermissionsButton);
        grantRuntimePermissionsButton.setOnClickListener((clickedView) -> {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_CODE_RW_PERMISSION);
        });

        if (!PermissionsUtil.hasPermission(requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            grantPermissionsOverlay.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        grantPermissionsOverlay = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RW_PERMISSION:
                // Both permissions were requested, so the overlay is hidden only when exactly two
                // results come back and both are granted. A partial grant, or a cancelled prompt
                // that returns empty arrays, leaves it showing.
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    this.grantPermissionsOverlay.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void startSafBrowser() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as a stream, and the audio/mpeg type narrows it to MP3s.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/mpeg");
        startActivityForResult(intent, REQUEST_CODE_SAF_READ_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and a cancelled picker, where the result is not OK, are ignored
        // without feedback; a successful result with no URI shows a toast instead.
        if (requestCode == REQUEST_CODE_SAF_READ_FILE && resultCode == Activity.RESULT_OK) {
            if (data == null || data.getData() == null) {
                Toast.makeText(getContext(), "Couldn't open mp3. Invalid uri.", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            final Uri fileUri = data.getData();

            final Mp3Entry mp3Entry = new Mp3Entry();
            // Only the URI is filled in, and every other Mp3Entry field stays at its default of
            // null or zero, so the receiver has to work from the URI alone.
            mp3Entry.mediaStoreUri = fileUri.toString();

            this.listener.onMp3Picked(mp3Entry);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement OnMp3PickedListener; otherwise this cast throws
        // ClassCastException on attach.
        this.listener = (MediaStorePickerFragment.OnMp3PickedListener) getActivity();
    }
}
