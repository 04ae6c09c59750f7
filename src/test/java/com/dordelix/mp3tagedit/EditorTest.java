package com.dordelix.mp3tagedit;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dordelix.mp3tagedit.rearchitectured.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class EditorTest extends AppTest {

    @Test
    public void showsThePickedMp3sTagsAndCover() throws Exception {
        MainActivity activity = startApp(copySamples(temp.newFolder("music")), null).get();
        openInEditor(activity, "Ocean");
        assertEquals("The Tides", text(activity, R.id.artistEditText));
        assertEquals("Blue Album", text(activity, R.id.albumEditText));
        assertEquals("2001", text(activity, R.id.yearEditText));
        assertEquals("1", text(activity, R.id.trackNumberEditText));
        assertEquals("Ana Writer", text(activity, R.id.composerEditText));
        assertEquals("Shore Records", text(activity, R.id.publisherEditText));
        assertEquals("Waves come in", text(activity, R.id.lyricsEditText));
        ImageView cover = activity.findViewById(R.id.ext_albumArtImageButton);
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        assertEquals(32, bitmap.getWidth());
        assertEquals(0xFF1E5AC8, bitmap.getPixel(0, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.ext_loadingProgressBar).getVisibility());
    }

    @Test
    public void aMissingFileAndAFileThatIsNoAudioShowTheirToasts() throws Exception {
        MainActivity activity = startApp(temp.newFolder("music"), null).get();
        pickDocument(activity, Uri.fromFile(new File(temp.getRoot(), "gone.mp3")));
        waitFor(() -> "Can't find MP3 on storage. It may have been removed".equals(ShadowToast.getTextOfLatestToast()));

        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.fragment_multipicker_picker_viewpager) != null);
        File text = temp.newFile("notes.mp3");
        Files.write(text.toPath(), "just some text, no audio frames at all".getBytes());
        pickDocument(activity, Uri.fromFile(text));
        waitFor(() -> "There was a problem opening your file".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void keepsUnsavedEditsWhenTheActivityIsRecreated() throws Exception {
        ActivityController<MainActivity> controller = startApp(copySamples(temp.newFolder("music")), null);
        openInEditor(controller.get(), "River");
        ((EditText) controller.get().findViewById(R.id.titleEditText)).setText("Stream");
        ((EditText) controller.get().findViewById(R.id.composerEditText)).setText("Bo Brook");

        controller.recreate();
        assertEquals(R.id.mp3Fragment, destination(controller.get()));
        waitFor(() -> "Stream".equals(text(controller.get(), R.id.titleEditText)));
        assertEquals("Bo Brook", text(controller.get(), R.id.composerEditText));
        assertEquals("The Tides", text(controller.get(), R.id.artistEditText));
    }
}
