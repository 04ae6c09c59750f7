package com.dordelix.mp3tagedit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dordelix.mp3tagedit.rearchitectured.Preferences;

/**
 * Asks the system for the SD card's document tree, keeps a persistable read and write grant on it,
 * stores it in Preferences and returns it as the result's data. A cancelled pick returns
 * RESULT_CANCELED.
 */
public class PromptSdCardAccessActivity extends AppCompatActivity {
    private static final int OPEN_DOCUMENT_TREE_REQUEST_CODE = 1339;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), OPEN_DOCUMENT_TREE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri treeUri = data.getData();
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Preferences.getInstance(this).setSdcardUri(treeUri);
            setResult(RESULT_OK, new Intent().setData(treeUri));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
