/*
 * Checks edge rules of several pieces, each test building its own copy of the sample MP3s.
 * Mp3Meta.Merge keeps a loaded field only where the edit's field is null, and that still holds
 * after a bundle round trip. MediaStoreUtils.update reports false for a uri with no row.
 * SdcardUtils.findDocumentFileOnSdCard gives null without a tree or without a file of the same
 * name. A cancelled SD-card prompt stores nothing. An album typed into the editor appears as a new
 * entry on the album tab.
 */
package com.dordelix.mp3tagedit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;
import com.dordelix.mp3tagedit.rearchitectured.MainActivity;
import com.dordelix.mp3tagedit.rearchitectured.Preferences;
import com.dordelix.mp3tagedit.util.MediaStoreUtils;
import com.dordelix.mp3tagedit.util.SdcardUtils;

import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubs.ExternalStorageDocumentsStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTest {

    @Test
    public void mergeKeepsLoadedValuesOnlyWhereTheEditIsNull() {
        Mp3Meta loaded = new Mp3Meta();
        loaded.title = "Ocean";
        loaded.artist = "The Tides";
        loaded.albumArt = new byte[]{1};
        Mp3Meta edit = new Mp3Meta();
        // A null title counts as no edit, so "Ocean" survives, while an empty artist is a real
        // edit and replaces "The Tides" with "".
        edit.title = null;
        edit.artist = "";
        Mp3Meta merged = Mp3Meta.Merge(loaded, edit);
        assertEquals("Ocean", merged.title);
        assertEquals("", merged.artist);
        assertEquals(1, merged.albumArt.length);

        loaded.filepath = "/music/ocean.mp3";
        loaded.albumArtMimeType = "image/png";
        // An empty Mp3Meta must come back from ToBundle/FromBundle with null fields. If the round
        // trip turned them into "", the merge would wipe filepath and the MIME type, as the empty
        // artist above shows.
        Mp3Meta bundled = Mp3Meta.Merge(loaded, Mp3Meta.FromBundle(Mp3Meta.ToBundle(new Mp3Meta())));
        assertEquals("/music/ocean.mp3", bundled.filepath);
        assertEquals("image/png", bundled.albumArtMimeType);

        compatibility.Mp3Meta withArt = new compatibility.Mp3Meta();
        withArt.albumArt = new byte[]{1};
        withArt.albumArtMimeType = "image/png";
        // A meta read from a tag with no picture must not blank the MIME type of the art it is
        // merged over.
        compatibility.Mp3Meta artless = compatibility.Mp3Meta.FromTag(new ID3v23Tag());
        assertEquals("image/png", compatibility.Mp3Meta.Merge(withArt, artless).albumArtMimeType);
    }

    @Test
    public void mediaStoreUpdateIsFalseForAUriItDoesNotHold() throws Exception {
        File music = copySamples(temp.newFolder("music"));
        registerStubs(music, null);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Mp3Meta meta = new Mp3Meta();
        assertFalse(MediaStoreUtils.update(resolver, Uri.fromFile(new File(music, "notags.mp3")), meta, "", ""));
        assertFalse(MediaStoreUtils.update(resolver, Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "99"), meta, "", ""));
    }

    @Test
    public void sdcardDocumentIsNullWithoutATreeOrAMatchingName() throws Exception {
        File sdcard = copySamples(temp.newFolder("sdcard"));
        registerStubs(null, sdcard);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String riverUri = null;
        // Keeps the uri of the last entry titled "River"; it stays null if no entry has that
        // title.
        for (Mp3Entry entry : MediaStoreUtils.queryMp3s(RuntimeEnvironment.getApplication())) {
            riverUri = entry.title.equals("River") ? entry.mediaStoreUri : riverUri;
        }
        DocumentFile river = DocumentFile.fromSingleUri(RuntimeEnvironment.getApplication(), Uri.parse(riverUri));
        assertEquals("river.mp3", river.getName());
        // A tree document uri has the path segments tree, tree id, document, document id. Index 3
        // is therefore the found document's id, VOLUME plus ":" plus its path below the tree.
        assertEquals(ExternalStorageDocumentsStub.VOLUME + ":Blue Album/river.mp3",
                SdcardUtils.findDocumentFileOnSdCard(resolver, ExternalStorageDocumentsStub.treeUri(), river).getPathSegments().get(3));
        assertNull(SdcardUtils.findDocumentFileOnSdCard(resolver, null, river));
        // Once the file is deleted, no name under the tree matches, so the search gives null even
        // with a tree.
        new File(sdcard, "Blue Album/river.mp3").delete();
        assertNull(SdcardUtils.findDocumentFileOnSdCard(resolver, ExternalStorageDocumentsStub.treeUri(), river));
    }

    @Test
    public void aCancelledSdCardPromptReturnsCancelledAndStoresNoTree() {
        PromptSdCardAccessActivity prompt = Robolectric.buildActivity(PromptSdCardAccessActivity.class).setup().get();
        // setup() runs the prompt through onCreate/onResume, by which point it has already started
        // its tree picker.
        Intent treePicker = shadowOf(prompt).getNextStartedActivityForResult().intent;
        shadowOf(prompt).receiveResult(treePicker, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
        assertTrue(prompt.isFinishing());
        assertNull(Preferences.getInstance(prompt).getSdcardUri());
    }

    @Test
    public void anAlbumThatDoesNotExistYetIsAddedToTheAlbumTab() throws Exception {
        MainActivity activity = startApp(copySamples(temp.newFolder("music")), null).get();
        openInEditor(activity, "River");
        SaveTest.edit(activity, R.id.albumEditText, "Green Album");
        SaveTest.saveAndWait(activity);
        // Four albums are expected here against three in SaveTest, since "Green Album" is new.
        RecyclerView albums = AlbumTest.albumTab(activity, 4);
        List<String> names = AlbumTest.texts(albums, R.id.album_list_item_name_textview);
        // The new album is checked at index 3, after the three existing albums.
        assertEquals("Green Album", names.get(3));
        RecyclerView songs = AlbumTest.openAlbum(activity, albums.getChildAt(3), 1);
        assertEquals(List.of("River"), AlbumTest.texts(songs, R.id.album_song_list_item_title_textview));
    }
}
