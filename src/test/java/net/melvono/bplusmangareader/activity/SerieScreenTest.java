/*
 * Tests of the series screen inside MainActivity, reusing launch, shownList, listView and click
 * from other test classes. openMoon() launches the app, waits for the latest list, opens series
 * "101" and returns the chapter list. It also sets the activity and moon fields that row() and
 * fragment() read, so it must be called first. The tests then check the details text, filters, the
 * selection action mode, the bookmark menu, the cover popup and how the screen handles the
 * reader's result, through list rows, the database, preferences and started intents.
 */
package net.melvono.bplusmangareader.activity;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

import mangasite.MangaSite;
import net.melvono.bplusmangareader.AppTestBase;
import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.ChapterInfoData;
import unnamed.MangaDatabase;

import static net.melvono.bplusmangareader.activity.BrowsingTest.click;
import static net.melvono.bplusmangareader.activity.BrowsingTest.listView;
import static net.melvono.bplusmangareader.activity.MainActivityTest.launch;
import static net.melvono.bplusmangareader.activity.MainActivityTest.shownList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SerieScreenTest extends AppTestBase {
    private MainActivity activity;
    private MangaSite.Series moon;

    /**
     * The latest list is awaited first, so the series is opened on a started MainActivity.
     */
    private ListAdapter openMoon() {
        activity = launch();
        moon = site.series("101");
        shownList(activity, MainActivity.LatestFragment.class);
        MainActivity.openSerie(activity, moon.url());
        return shownList(activity, MainActivity.SerieFragment.class);
    }

    /**
     * Position 0 is the header row, so in default order row(i) holds chapter i - 1 of the site
     * list; for example, clicking position 2 opens chapters.get(1).
     */
    private ChapterInfoData row(int position) {
        return (ChapterInfoData) listView(activity).getAdapter().getItem(position);
    }

    private Fragment fragment() {
        // The fragment shown in the content frame; after openMoon() it is the SerieFragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void seriesScreenShowsDetailsAndChaptersAndClearsTheNewChapterMark() {
        // Series "101" is flagged as having a new chapter before opening, so the test can check
        // that opening the series clears the flag.
        PreferenceManager.getDefaultSharedPreferences(launch()).edit()
                .putStringSet("setting_series_new_chapter", new HashSet<>(Collections.singleton("101"))).commit();
        ListAdapter chapters = openMoon();
        String details = ((TextView) activity.findViewById(R.id.serieDetailText)).getText().toString();
        // Details start with the title on its own line, followed by alternate titles, authors,
        // genres, rating and the description with its line break kept.
        assertTrue(details, details.startsWith("Moonlit Garden\n"));
        assertTrue(details, details.contains("Tsuki no Niwa; Le Jardin Lunaire"));
        assertTrue(details, details.contains("Aoi Sato / Ren Ito"));
        assertTrue(details, details.contains("Drama; Fantasy; Romance"));
        assertTrue(details, details.contains(": 4.50"));
        assertTrue(details, details.contains("A gardener tends flowers that bloom at night.\nThe moon keeps her secrets."));
        assertEquals(7, chapters.getCount());
        assertEquals("3", row(1).getChapter());
        assertEquals("Partie 3", row(1).getChapterTitle());
        assertEquals("Scan FR", row(1).getScanlator());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("setting_series_new_chapter", null).isEmpty());
    }

    @Test
    public void chaptersFilterReverseAndMarkSelectedReadOrUnread() {
        openMoon();
        MangaDatabase database = new MangaDatabase(activity).open();
        // Chapter 5 gets page 1 of 3, not read, so one chapter is in progress. The series is then
        // reopened to pick this up.
        database.setChapterProgression(moon.chapters.get(5).url(), 1, 3, false);
        database.close();
        MainActivity.openSerie(activity, moon.url());
        // Row 6 holds chapter 5, and the wait ends once the reloaded list shows its saved page.
        waitFor(() -> row(6).getLastPage() == 1);

        ListView list = listView(activity);
        // A long click on row 1 starts the selection mode, and a click on row 2 adds that row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        click(list, 2);
        ((MainActivity.SerieFragment) fragment()).actionMode.getMenu().performIdentifierAction(R.string.menu_mark_read, 0);
        assertTrue(row(1).isMarkedAsRead() && row(2).isMarkedAsRead());
        database.open();
        // Progress index 2 is the read flag, written for each selected chapter.
        assertEquals(true, database.getChapterProgressions(moon.chapters.get(1).url())[2]);

        shadowOf(activity).clickMenuItem(R.string.menu_show_unread);
        // the header row, the two read chapters and the one in progress
        assertEquals(4, list.getAdapter().getCount());
        // After this filter change the in-progress chapter sits at row 3.
        assertEquals(1, row(3).getLastPage());
        shadowOf(activity).clickMenuItem(R.string.menu_show_in_progress);
        assertEquals(moon.chapters.get(1).url(), row(2).getUrl());
        shadowOf(activity).clickMenuItem(R.string.menu_reverse_order);
        assertEquals(moon.chapters.get(0).url(), row(2).getUrl());
        shadowOf(activity).clickMenuItem(R.string.menu_show_read);
        shadowOf(activity).clickMenuItem(R.string.menu_show_unread);
        // Toggling the read filter and then the unread filter brings back the same four rows.
        assertEquals(4, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // A long click after the filter changes still selects the row on the same fragment and
        // activity.
        assertTrue(fragment().getActivity() == activity && row(1).isSelected());
        database.close();
    }

    @Test
    public void bookmarkTurnsOnWithTheNewestChapterAndOff() {
        openMoon();
        shadowOf(activity).clickMenuItem(R.string.menu_bookmark);
        MangaDatabase database = new MangaDatabase(activity).open();
        assertEquals(1, database.getBookmarks().size());
        // The bookmark stores the series id at index 2 and, at index 3, the URL of the newest
        // chapter, which is chapter 0.
        assertEquals(moon.chapters.get(0).url(), database.getBookmarks().get(0)[3]);
        assertEquals("101", database.getBookmarks().get(0)[2]);
        // The same menu item removes the bookmark again.
        shadowOf(activity).clickMenuItem(R.string.menu_bookmark);
        assertTrue(database.getBookmarks().isEmpty());
        database.close();
    }

    @Test
    public void coverTappedOpensThePopupWithTheCachedCover() {
        openMoon();
        activity.findViewById(R.id.serieCoverImage).performClick();
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupImageActivity.class.getName(), popup.getComponent().getClassName());
        File cover = new File(popup.getStringExtra("thumbnail"));
        // The popup gets the path of the cover cached as "cover_" plus the series id, and the file
        // must not be empty.
        assertEquals(new File(activity.getCacheDir(), "cover_101"), cover);
        assertTrue(cover.length() > 0);
    }

    @Test
    public void readerAnswerUpdatesTheRowAndOpensTheNextChapter() {
        openMoon();
        click(listView(activity), 2);
        // Clicking row 2 starts the reader for a result with chapter 1 as its item.
        Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChapterInfoData read = reader.getParcelableExtra("item");
        assertEquals(moon.chapters.get(1).url(), read.getUrl());

        read.setLastPage(3);
        read.setPageCount(3);
        read.setProgression(1f);
        read.setMarkedAsRead(true);
        Intent answer = new Intent().putExtra("item", read).putExtra("nextChapter", moon.chapters.get(0).url());
        // The reader's answer is passed to the fragment directly, using the reader request code
        // and RESULT_OK.
        fragment().onActivityResult(MainActivity.REQUEST_READER, Activity.RESULT_OK, answer);

        // The row takes the read mark and page count from the returned item.
        assertTrue(row(2).isMarkedAsRead());
        assertEquals(3, row(2).getPageCount());
        // The "nextChapter" URL makes the screen start the reader again for that chapter, exactly
        // once, with its title filled in from the list.
        ChapterInfoData next = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("item");
        assertEquals(moon.chapters.get(0).url(), next.getUrl());
        assertEquals("Partie 3", next.getChapterTitle());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(row(1).isMarkedAsRead());
    }
}
