/*
 * Drives saving end to end in Robolectric. A test opens a song in the editor, changes fields or
 * the cover, and taps the save button. It then checks the file's ID3 tags with jaudiotagger, the
 * Media Store row, the list and the album tab. The SD-card test follows a save the Media Store
 * refuses through PromptSdCardAccessActivity and a granted document tree. It then shows that a
 * later MainActivity gets that tree from Preferences. The static helpers are also used by
 * RulesTest.
 */
package com.dordelix.mp3tagedit;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.dordelix.mp3tagedit.rearchitectured.MainActivity;
import com.dordelix.mp3tagedit.rearchitectured.Preferences;
import com.dordelix.mp3tagedit.rearchitectured.viewmodels.Mp3ViewModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.Artwork;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import stubs.ExternalStorageDocumentsStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveTest extends AppTest {

    /**
     * Sets the text directly; no key events are sent.
     */
    static void edit(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The first wait is for the save's toast, the second for the return to the picker. Later steps
     * can then rely on the picker screen being shown.
     */
    static void saveAndWait(MainActivity activity) {
        activity.findViewById(R.id.ext_saveFab).performClick();
        waitFor(() -> "Saved MP3".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> destination(activity) == R.id.multiPickerFragment);
    }

    static FloatingActionButton saveFab(Activity activity) {
        return activity.findViewById(R.id.ext_saveFab);
    }

    /**
     * Looks up the row by its _data path. It expects a row to exist: with none, moveToFirst is
     * false and getString fails.
     */
    static String mediaStoreTitle(String path) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title"}, "_data = ?", new String[]{path}, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void savesEditedTagsIntoTheFileAndTheMediaStore() throws Exception {
        File music = copySamples(temp.newFolder("music"));
        MainActivity activity = startApp(music, null).get();
        openInEditor(activity, "Ocean");
        edit(activity, R.id.titleEditText, "Sea");
        edit(activity, R.id.artistEditText, "The Waves");
        edit(activity, R.id.albumEditText, "Red Album");
        edit(activity, R.id.lyricsEditText, "Salt and foam");
        saveAndWait(activity);

        // The file stays in its "Blue Album" folder; only the tag's album changes.
        File ocean = new File(music, "Blue Album/ocean.mp3");
        MP3File saved = (MP3File) AudioFileIO.read(ocean);
        assertEquals("Sea", saved.getID3v2Tag().getFirst(FieldKey.TITLE));
        assertEquals("Salt and foam", saved.getID3v2Tag().getFirst(FieldKey.LYRICS));
        // The record label was not edited, so this checks that saving keeps frames the editor did
        // not touch.
        assertEquals("Shore Records", saved.getID3v2Tag().getFirst(FieldKey.RECORD_LABEL));
        // Artist and album are read from the ID3v1 tag, so the save must write both tag versions.
        assertEquals("The Waves", saved.getID3v1Tag().getFirst(FieldKey.ARTIST));
        assertEquals("Red Album", saved.getID3v1Tag().getFirst(FieldKey.ALBUM));
        assertEquals("Sea", mediaStoreTitle(ocean.getAbsolutePath()));

        ListView list = activity.findViewById(R.id.mp3InfoListView);
        // The list refreshes after the save, so the row titled "Sea" is waited for before it is
        // read.
        waitFor(() -> rowTitled(list, "Sea") != null);
        assertEquals("The Waves", ((android.widget.TextView) rowTitled(list, "Sea").findViewById(R.id.mp3_artist_textview)).getText().toString());

        RecyclerView albums = AlbumTest.albumTab(activity, 3);
        assertEquals("Red Album", AlbumTest.texts(albums, R.id.album_list_item_name_textview).get(1));
        // "Red Album" now holds two songs, the sample "Fire" and the renamed "Ocean", listed as
        // "Fire" then "Sea".
        RecyclerView songs = AlbumTest.openAlbum(activity, albums.getChildAt(1), 2);
        assertEquals(List.of("Fire", "Sea"), AlbumTest.texts(songs, R.id.album_song_list_item_title_textview));
    }

    @Test
    public void aPickedImageIsSavedAsJpegCover() throws Exception {
        File music = copySamples(temp.newFolder("music"));
        MainActivity activity = startApp(music, null).get();
        openInEditor(activity, "Fire");
        File image = temp.newFile("red.png");
        // A 40x40 bitmap filled with 0xFFD02020 gives red 0xD0, green 0x20 and blue 0x20, which
        // are checked after the JPEG round trip.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFD02020);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.ext_albumArtImageButton).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The first pick names a file that was never written. Loading fails with a toast, and the
        // save button must stay shown.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(temp.getRoot(), "gone.png"))));
        waitFor(() -> "Unable to set album art".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saveFab(activity).isOrWillBeShown());

        activity.findViewById(R.id.ext_albumArtImageButton).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Mp3ViewModel viewModel = ViewModelProviders.of(activity).get(Mp3ViewModel.class);
        // The picked image is loaded after the result arrives, so the view model's art is waited
        // for before saving.
        waitFor(() -> viewModel.meta.albumArt != null);
        saveAndWait(activity);

        Artwork art = AudioFileIO.read(new File(music, "Red Album/fire.mp3")).getTag().getFirstArtwork();
        // The PNG that was picked is stored as JPEG.
        assertEquals("image/jpeg", art.getMimeType());
        Bitmap cover = BitmapFactory.decodeByteArray(art.getBinaryData(), 0, art.getBinaryData().length);
        assertEquals(40, cover.getWidth());
        int pixel = cover.getPixel(20, 20);
        // Red is bits 16-23 of the ARGB int. A tolerance of 8 allows for JPEG loss: 0xD0 is 208,
        // so 200 to 216 pass; blue 0x20 allows 24 to 40.
        assertEquals(0xD0, (pixel >> 16) & 0xFF, 8);
        assertEquals(0x20, pixel & 0xFF, 8);
    }

    @Test
    public void aRefusedSaveAsksForTheSdCardAndWritesThroughTheGrantedTree() throws Exception {
        // Only an SD-card folder is given, holding Music/fire.mp3. MediaStoreStub refuses writes
        // below that folder, so the save cannot go through the Media Store.
        File sdcard = temp.newFolder("sdcard");
        Files.createDirectories(new File(sdcard, "Music").toPath());
        File fire = new File(sdcard, "Music/fire.mp3");
        Files.copy(SAMPLES.resolve("Red Album/fire.mp3"), fire.toPath());
        MainActivity activity = startApp(null, sdcard).get();
        openInEditor(activity, "Fire");
        edit(activity, R.id.titleEditText, "Blaze");
        activity.findViewById(R.id.ext_saveFab).performClick();
        // The refused save starts an activity for a result. Cancelling it must leave the save
        // button shown so the user can try again.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(saveFab(activity).isOrWillBeShown());
        activity.findViewById(R.id.ext_saveFab).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PromptSdCardAccessActivity.class.getName(), prompt.getComponent().getClassName());
        // Builds the prompt from the intent MainActivity started, so it runs with the same extras.
        PromptSdCardAccessActivity promptActivity = Robolectric.buildActivity(PromptSdCardAccessActivity.class, prompt).setup().get();
        Intent treePicker = shadowOf(promptActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, treePicker.getAction());
        Uri tree = ExternalStorageDocumentsStub.treeUri();
        shadowOf(promptActivity).receiveResult(treePicker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(Activity.RESULT_OK, shadowOf(promptActivity).getResultCode());

        // Hands the prompt's result intent back to MainActivity, which retries the save through
        // the granted tree.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, shadowOf(promptActivity).getResultIntent());
        waitFor(() -> "Saved MP3".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Blaze", AudioFileIO.read(fire).getTag().getFirst(FieldKey.TITLE));
        assertEquals("Blaze", mediaStoreTitle(fire.getAbsolutePath()));
        assertEquals(tree.toString(), Preferences.getInstance(activity).getSdcardUri());
        assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions());

        // A fresh MainActivity must load the stored tree uri into its view model.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(tree, ViewModelProviders.of(next.get()).get(Mp3ViewModel.class).sdcardUri);
    }
}
