/*
 * The test builds MainActivity, waits until the latest-releases fragment fills the content frame,
 * and runs the services the activity started. It then reads the list's adapter and writes a
 * screenshot of the whole window. The test passes when the list has at least one row.
 */
package net.melvono.bplusmangareader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import net.melvono.bplusmangareader.activity.MainActivity;
import net.melvono.bplusmangareader.bean.LatestReleaseData;

import static org.junit.Assert.assertTrue;

/**
 * The app's start: with the site stand-in running, Robolectric launches MainActivity, which loads
 * the latest releases; the rows it lists are printed, the covers it asked for are downloaded, and a
 * screenshot goes to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the fragment swap before reading the list, since the list view belongs to that
        // fragment.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity.LatestFragment);
        runStartedServices();
        waitFor(() -> true);

        ListAdapter list = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        System.out.println("Latest releases on " + MainActivity.HOME_URL + " (site stand-in on 127.0.0.1:" + site.port() + "):");
        for (int i = 0; i < list.getCount(); i++) {
            // Only release rows are printed; items of any other type in the adapter are skipped.
            if (list.getItem(i) instanceof LatestReleaseData) {
                LatestReleaseData release = (LatestReleaseData) list.getItem(i);
                System.out.println("  " + release.getSerie() + " | v" + release.getVolume() + " c" + release.getChapter() + ": "
                        + release.getChapterTitle() + " | " + release.getLanguage());
            }
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the window's size, which the qualifiers set to 400 by 700 dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        // Try-with-resources closes the file even when compression throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        // The assertion comes after the screenshot is written, so an empty list still leaves an
        // image to inspect.
        assertTrue(list.getCount() > 0);
    }
}
