package com.dordelix.mp3tagedit;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;
import com.dordelix.mp3tagedit.rearchitectured.MainActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (surefire runs it only when named: mvn -q test -Dtest=StartApp). Boots the
 * app in Robolectric over the sample MP3s, prints the rows of the Media Store tab, writes a
 * screenshot of it to target/start-screenshot.png, then prints the albums of the Album tab.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity activity = startApp(copySamples(temp.newFolder("music")), null).get();
        ListView list = activity.findViewById(R.id.mp3InfoListView);
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            Mp3Entry entry = (Mp3Entry) list.getItemAtPosition(i);
            System.out.println(entry.title + " - " + entry.artist + " (" + entry.album + ")");
        }
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        long shown = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > shown);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screenshot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screenshot.png");
        System.out.println("Album tab: " + AlbumTest.texts(AlbumTest.albumTab(activity, 3), R.id.album_list_item_name_textview));
    }
}
