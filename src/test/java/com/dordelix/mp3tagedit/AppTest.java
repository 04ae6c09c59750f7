package com.dordelix.mp3tagedit;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager.widget.ViewPager;


import com.dordelix.mp3tagedit.rearchitectured.MainActivity;
import com.dordelix.mp3tagedit.rearchitectured.Preferences;
import com.dordelix.mp3tagedit.rearchitectured.data.Mp3Database;
import com.dordelix.mp3tagedit.util.BitmapLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.ExternalStorageDocumentsStub;
import stubs.MediaStoreStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: the stand-ins of stubs/ registered over copies of the sample
 * MP3s, storage permissions granted, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    public static final Path SAMPLES = Paths.get("stubs", "mp3");

    /** Copies the sample tree into folder, which is created. */
    public static File copySamples(File folder) throws IOException {
        try (Stream<Path> paths = Files.walk(SAMPLES)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = folder.toPath().resolve(SAMPLES.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        return folder;
    }

    public static void registerStubs(File music, File removable) {
        MediaStoreStub.musicFolder = music;
        MediaStoreStub.removableFolder = removable;
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        Robolectric.setupContentProvider(ExternalStorageDocumentsStub.class, ExternalStorageDocumentsStub.AUTHORITY);
    }

    public static void grantStorage() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static ActivityController<MainActivity> startApp(File music, File removable) {
        registerStubs(music, removable);
        grantStorage();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until condition holds, while the io threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clicks the Media Store row titled title. */
    public static void clickRow(ListView list, String title) {
        waitFor(() -> rowTitled(list, title) != null);
        rowTitled(list, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View rowTitled(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.mp3_title_textview);
            if (title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the MP3 titled title from the Media Store tab and waits for the editor to show it. */
    public static void openInEditor(MainActivity activity, String title) {
        clickRow(activity.findViewById(R.id.mp3InfoListView), title);
        waitFor(() -> title.equals(text(activity, R.id.titleEditText)));
    }

    /** Clicks the File Browser tab's browse button and returns the document picker's intent. */
    public static Intent openDocumentPicker(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.fragment_multipicker_picker_viewpager)).setCurrentItem(2);
        waitFor(() -> activity.findViewById(R.id.browseSafButton) != null);
        activity.findViewById(R.id.browseSafButton).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Opens uri through the File Browser tab, as the document picker hands it over. */
    public static void pickDocument(MainActivity activity, Uri uri) {
        shadowOf(activity).receiveResult(openDocumentPicker(activity), Activity.RESULT_OK, new Intent().setData(uri));
    }

    public static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    public static int destination(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return NavHostFragment.findNavController(host).getCurrentDestination().getId();
    }

    /** The app keeps its database, preferences and thumbnail cache in statics, which outlive one test's application. */
    @After
    public void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{Mp3Database.class, Preferences.class}) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        BitmapLoader.getInstance().getBitmapCache().evictAll();
    }
}
