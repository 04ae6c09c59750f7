package com.dordelix.mp3tagedit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.dordelix.mp3tagedit.rearchitectured.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class PickerScreenTest extends AppTest {

    @Test
    public void startsOnThePickerWithThreeTabsAndAbout() throws Exception {
        MainActivity activity = startApp(copySamples(temp.newFolder("music")), null).get();
        assertEquals(R.id.multiPickerFragment, destination(activity));
        ViewPager pager = activity.findViewById(R.id.fragment_multipicker_picker_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Media Store", pager.getAdapter().getPageTitle(0));
        assertEquals("Album", pager.getAdapter().getPageTitle(1));
        assertEquals("File Browser", pager.getAdapter().getPageTitle(2));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mediaStoreTabListsMp3sWithCoversAndFiltersByTitlePrefix() throws Exception {
        MainActivity activity = startApp(copySamples(temp.newFolder("music")), null).get();
        ListView list = activity.findViewById(R.id.mp3InfoListView);
        waitFor(() -> list.getChildCount() == 4);
        View ocean = rowTitled(list, "Ocean");
        assertEquals("The Tides", ((android.widget.TextView) ocean.findViewById(R.id.mp3_artist_textview)).getText().toString());
        ImageView cover = ocean.findViewById(R.id.mp3_album_art_image_view);
        ImageView defaultArt = rowTitled(list, "Fire").findViewById(R.id.mp3_album_art_image_view);
        waitFor(() -> cover.getDrawable() != null && defaultArt.getDrawable() != null);
        assertEquals(0xFF1E5AC8, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(0xFF9E9E9E, ((BitmapDrawable) defaultArt.getDrawable()).getBitmap().getPixel(0, 0));

        ((EditText) activity.findViewById(R.id.searchSongTextEdit)).setText("r");
        waitFor(() -> list.getCount() == 1);
        assertEquals("River", text(activity, R.id.mp3_title_textview));
    }

    @Test
    public void withoutPermissionTheOverlayShowsAndGrantingLoadsTheList() throws Exception {
        registerStubs(copySamples(temp.newFolder("music")), null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.mp3InfoListView);
        View overlay = ((View) list.getParent().getParent()).findViewById(R.id.grantPermissionsOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0, list.getCount());

        overlay.findViewById(R.id.grantRuntimePermissionsButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, overlay.getVisibility());
        waitFor(() -> list.getCount() == 4);
    }

    @Test
    public void fileBrowserOpensThePickedDocumentInTheEditor() throws Exception {
        File music = copySamples(temp.newFolder("music"));
        MainActivity activity = startApp(music, null).get();
        Intent picker = openDocumentPicker(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/mpeg", picker.getType());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("Couldn't open mp3. Invalid uri.", ShadowToast.getTextOfLatestToast());
        assertNotEquals(R.id.mp3Fragment, destination(activity));

        pickDocument(activity, Uri.fromFile(new File(music, "Red Album/fire.mp3")));
        assertEquals(R.id.mp3Fragment, destination(activity));
        waitFor(() -> "Fire".equals(text(activity, R.id.titleEditText)));
        assertEquals("Embers", text(activity, R.id.artistEditText));
    }
}
