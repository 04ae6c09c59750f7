package com.dordelix.mp3tagedit;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordelix.mp3tagedit.rearchitectured.MainActivity;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AlbumTest extends AppTest {

    static List<String> texts(RecyclerView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    static RecyclerView albumTab(MainActivity activity, int albumCount) {
        ((ViewPager) activity.findViewById(R.id.fragment_multipicker_picker_viewpager)).setCurrentItem(1);
        RecyclerView albums = activity.findViewById(R.id.album_recycler_view);
        waitFor(() -> albums.getChildCount() == albumCount);
        return albums;
    }

    /** Clicks an album's item and waits for the album screen to list its songs. */
    static RecyclerView openAlbum(MainActivity activity, View album, int songCount) {
        album.performClick();
        waitFor(() -> activity.findViewById(R.id.fragment_album_songs_recyclerview) != null);
        assertEquals(R.id.albumFragment, destination(activity));
        RecyclerView songs = activity.findViewById(R.id.fragment_album_songs_recyclerview);
        waitFor(() -> songs.getChildCount() == songCount);
        return songs;
    }

    @Test
    public void albumTabListsFiltersAndOpensAnAlbumThenASong() throws Exception {
        ActivityController<MainActivity> controller = startApp(copySamples(temp.newFolder("music")), null);
        MainActivity activity = controller.get();
        RecyclerView albums = albumTab(activity, 3);
        assertEquals(List.of("Blue Album", "Red Album", "music"), texts(albums, R.id.album_list_item_name_textview));

        ((EditText) activity.findViewById(R.id.searchAlbumEditText)).setText("B");
        waitFor(() -> albums.getChildCount() == 1);
        assertEquals("The Tides", text(activity, R.id.album_list_item_artist_textview));
        RecyclerView songs = openAlbum(activity, albums.getChildAt(0), 2);
        assertEquals(List.of("Ocean", "River"), texts(songs, R.id.album_song_list_item_title_textview));
        CollapsingToolbarLayout toolbar = activity.findViewById(R.id.fragment_album_collapsing_toolbar_layout);
        assertEquals("Blue Album", toolbar.getTitle().toString());
        ImageView cover = activity.findViewById(R.id.fragment_album_art_imageview);
        waitFor(() -> cover.getDrawable() != null);
        assertEquals(0xFF1E5AC8, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0));

        controller.recreate();
        MainActivity recreated = controller.get();
        RecyclerView restoredSongs = recreated.findViewById(R.id.fragment_album_songs_recyclerview);
        waitFor(() -> restoredSongs.getChildCount() == 2);
        assertEquals("Blue Album", ((CollapsingToolbarLayout) recreated.findViewById(R.id.fragment_album_collapsing_toolbar_layout)).getTitle().toString());

        restoredSongs.getChildAt(1).performClick();
        assertEquals(R.id.mp3Fragment, destination(recreated));
        waitFor(() -> "River".equals(text(recreated, R.id.titleEditText)));

        shadowOf(recreated).clickMenuItem(android.R.id.home);
        assertEquals(R.id.albumFragment, destination(recreated));
    }
}
