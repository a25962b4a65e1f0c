package net.melvono.bplusmangareader.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import mangasite.MangaSite;
import net.melvono.bplusmangareader.AppTestBase;
import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.ChapterInfoData;
import net.melvono.bplusmangareader.bean.LatestReleaseData;
import net.melvono.bplusmangareader.bean.SerieInfoData;
import net.melvono.bplusmangareader.widget.SwipeRefreshLayout;
import unnamed.GenreAdapter;
import unnamed.MangaDatabase;
import unnamed.SerieListAdapter;

import static net.melvono.bplusmangareader.activity.MainActivityTest.launch;
import static net.melvono.bplusmangareader.activity.MainActivityTest.shownList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowsingTest extends AppTestBase {

    /**
     * Every list screen tested here shows its rows in the view with this id, the same one
     * shownList reads.
     */
    static ListView listView(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    static void click(ListView list, int position) {
        // The row view comes from the adapter and is passed with its position and id, as a real
        // tap would pass them to the item listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    static List<String> titles(ListAdapter list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only series rows count, so headers and the loading row are skipped and the list of
            // titles can be shorter than getCount.
            if (list.getItem(i) instanceof SerieInfoData) {
                titles.add(((SerieInfoData) list.getItem(i)).getSerie());
            }
        }
        return titles;
    }

    /** Binds the loading row, as the list does when it reaches its end, and waits for the page. */
    static void loadNextPage(ListView list) {
        // The count is taken before binding; binding the last row starts the fetch, and the wait
        // ends once the count changes in either direction. For example, 13 rows (12 plus the
        // loading row) grow to 25, and a fetch that finds no more pages drops the loading row, so
        // 25 becomes 24.
        int count = list.getAdapter().getCount();
        list.getAdapter().getView(count - 1, null, list);
        waitFor(() -> list.getAdapter().getCount() != count);
    }

    @Test
    public void latestReleasesPageEndlesslyAndStopAfterTheLastPage() {
        MainActivity activity = launch();
        ListAdapter list = shownList(activity, MainActivity.LatestFragment.class);
        String paged = site.series("202").chapters.get(0).url();
        MangaDatabase database = new MangaDatabase(activity).open();
        // Saves progress of page 2 of 3 for chapter 0 of series 202, so the matching row on the
        // second page must show those numbers merged in from the database.
        database.setChapterProgression(paged, 2, 3, false);
        database.close();

        loadNextPage(listView(activity));
        assertEquals(25, list.getCount());
        // Rows 0 to 11 are the first page, so row 12 is the first row of the second page.
        LatestReleaseData row = (LatestReleaseData) list.getItem(12);
        assertEquals("Iron Fist Academy", row.getSerie());
        assertEquals(paged, row.getUrl());
        assertEquals(2, row.getLastPage());
        assertEquals(3, row.getPageCount());

        loadNextPage(listView(activity));
        // The request for page 3 brought nothing more, so the loading row is gone: 24 chapter rows
        // remain.
        assertEquals(24, list.getCount());
        assertTrue(site.requests().contains("bato.to/?p=3"));
    }

    @Test
    public void latestRowOpensTheReaderAndItsIconTheSeriesPopup() {
        MainActivity activity = launch();
        ListView list = listView(activity);
        shownList(activity, MainActivity.LatestFragment.class);

        // Row 1 opens the reader for a result, carrying the clicked row in the "item" extra.
        click(list, 1);
        Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ReaderPagerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(list.getAdapter().getItem(1), reader.getParcelableExtra("item"));

        // The icon inside row 0 starts the series popup with id "404", which fills viewData once
        // its page has loaded.
        list.getAdapter().getView(0, null, list).findViewById(R.id.showExtraImage).performClick();
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals("404", popup.getStringExtra("id"));
        MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class, popup).setup().get();
        waitFor(() -> info.findViewById(R.id.viewData).getVisibility() == View.VISIBLE);
        assertEquals("Night Hunter", ((TextView) info.findViewById(R.id.textViewTitle)).getText().toString());
        // Author and artist are joined with "; ", and here both are the same name.
        assertEquals("Jun Kim; Jun Kim", ((TextView) info.findViewById(R.id.textViewAuthorValue)).getText().toString());
        assertEquals("Action; Horror; Mystery", ((TextView) info.findViewById(R.id.textViewGenreValue)).getText().toString());
        assertEquals("Ongoing", ((TextView) info.findViewById(R.id.textViewStatusValue)).getText().toString());
    }

    @Test
    public void nextChapterHandedBackByTheReaderOpensFromTheLatestAndRecentLists() {
        ReaderTest.setting("setting_open_next_chapter", true);
        // The drag below assumes this reading direction.
        ReaderTest.setting("setting_reading_direction_pager", "LR");
        MainActivity activity = launch();
        ListAdapter latest = shownList(activity, MainActivity.LatestFragment.class);
        MangaSite.Series night = site.series("404");
        // Night Hunter c1 English; its next chapter, c2 English, is listed too
        assertEquals(night.chapters.get(5).url(), ((ChapterInfoData) latest.getItem(5)).getUrl());
        click(listView(activity), 5);
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        ReaderPagerActivity reader = ReaderTest.openLoaded(opened.getParcelableExtra("item"));
        // Jumps to the last page, lets the pager settle for a second, then drags past it so the
        // reader finishes with a result naming the next chapter.
        reader.findViewById(R.id.navigationButtonLast).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ReaderTest.drag(ReaderTest.pager(reader), 0.4f, false);
        Intent answer = shadowOf(reader).getResultIntent();
        // Fed back as the reader's result, the answer marks row 5 read and opens row 3, the next
        // chapter already in the list; assertSame shows that existing row is reused.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, answer);
        assertTrue(((ChapterInfoData) latest.getItem(5)).isMarkedAsRead());
        assertSame(latest.getItem(3), shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("item"));

        // the recent chapters list holds only c1: the next chapter is built from the reader's answer
        activity.selectScreen(5);
        shownList(activity, MainActivity.RecentChaptersFragment.class);
        click(listView(activity), 0);
        opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The same answer is replayed; with no row for c2 in this list, the opened item is built
        // from the answer, with URL, series name and id filled in.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, answer);
        ChapterInfoData next = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("item");
        assertEquals(night.chapters.get(3).url(), next.getUrl());
        assertEquals("Night Hunter", next.getSerie());
        assertEquals("404", next.getBatotoSerieId());
    }

    @Test
    public void ratedAndRecentListsOpenTheSeriesScreen() {
        MainActivity activity = launch();
        shownList(activity, MainActivity.LatestFragment.class);
        activity.selectScreen(1);
        ListAdapter rated = shownList(activity, MainActivity.HighestRatedFragment.class);
        // Highest rated and recently added order the same four series differently.
        assertEquals(List.of("Night Hunter", "Moonlit Garden", "Iron Fist Academy", "Star Courier"), titles(rated));

        activity.selectScreen(2);
        ListAdapter recent = shownList(activity, MainActivity.RecentSeriesFragment.class);
        assertEquals(List.of("Star Courier", "Iron Fist Academy", "Night Hunter", "Moonlit Garden"), titles(recent));

        // Row 1 of the recent list opens the chapters screen, where row 0 is the header and row 1
        // the newest chapter of series 202.
        click(listView(activity), 1);
        ListAdapter chapters = shownList(activity, MainActivity.SerieFragment.class);
        // the header row, then the six chapters newest first
        assertEquals(7, chapters.getCount());
        assertEquals(site.series("202").chapters.get(0).url(), ((ChapterInfoData) chapters.getItem(1)).getUrl());
    }

    /**
     * Opens the search screen, clicks genre rows by position, fills the name and presses search.
     * Each click moves a genre's state on, so one click includes a genre and a second click
     * excludes it, as in the request genres=Action&genres_exclude=Horror.
     */
    static void search(MainActivity activity, String name, int... genreClicks) {
        activity.selectScreen(3);
        shownList(activity, MainActivity.SearchFragment.class);
        ListView genres = listView(activity);
        for (int genre : genreClicks) {
            genres.getAdapter().getView(genre, null, genres).findViewById(R.id.genreRow).performClick();
        }
        ((TextView) activity.findViewById(R.id.searchNameText)).setText(name);
        activity.findViewById(R.id.searchButton).performClick();
    }

    @Test
    public void searchFiltersByNameAndGenresAndPagesTheResults() {
        MainActivity activity = launch();
        search(activity, "night");
        assertEquals(List.of("Night Hunter"), titles(shownList(activity, MainActivity.SearchResultsFragment.class)));

        // Goes back to the search form so the next search starts from it.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Action (1) included, Horror (6) clicked twice: excluded
        search(activity, "", 1, 6, 6);
        assertEquals(List.of("Iron Fist Academy"), titles(shownList(activity, MainActivity.SearchResultsFragment.class)));
        assertTrue(site.requests().contains("bato.to/search?name=&genres=Action&genres_exclude=Horror"));

        activity.getSupportFragmentManager().popBackStackImmediate();
        search(activity, "");
        ListAdapter results = shownList(activity, MainActivity.SearchResultsFragment.class);
        // An empty name matches every series; the first page gives three rows, and after loading
        // the next page all four series are listed with no loading row left, since the count
        // equals the number of titles.
        assertEquals(3, results.getCount());
        loadNextPage(listView(activity));
        assertEquals(List.of("Iron Fist Academy", "Moonlit Garden", "Night Hunter", "Star Courier"), titles(results));
        assertEquals(4, results.getCount());
    }

    @Test
    public void firstGenreSetsAllTheOthers() {
        MainActivity activity = launch();
        // "zzz" matches nothing, so the search screen stays shown and its genre list can be read
        // back after clicking genre 0.
        search(activity, "zzz", 0);
        ListAdapter genres = listView(activity).getAdapter();
        for (int i = 0; i < genres.getCount(); i++) {
            assertEquals("1", ((GenreAdapter.GenreItem) genres.getItem(i)).getStatus());
        }
    }

    @Test
    public void searchWithoutResultsShowsItsToast() {
        MainActivity activity = launch();
        search(activity, "no such title");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_msg_search_no_manga), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity.SearchFragment);

        // a list with no first page, or with no address to page, has no loading row
        assertEquals(0, new SerieListAdapter(activity, new ArrayList<>(), "https://bato.to/search?name=x").getCount());
        ArrayList<android.os.Parcelable> one = new ArrayList<>(List.of(new SerieInfoData()));
        assertEquals(1, new SerieListAdapter(activity, one, "").getCount());
    }

    @Test
    public void pullToRefreshReloadsTheScreenAndIsBlockedWhileTheDrawerIsOpen() {
        MainActivity activity = launch();
        shownList(activity, MainActivity.LatestFragment.class);
        activity.onRefresh();
        // Two requests for the front page: one from the launch, one from the refresh.
        waitFor(() -> site.requests().stream().filter("bato.to/"::equals).count() == 2);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
        // At the top of the list with the drawer shut the child cannot scroll up, so a pull may
        // refresh; opening the drawer reports it can, which blocks the pull.
        assertFalse(refresh.canChildScrollUp());
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        assertTrue(refresh.canChildScrollUp());
    }

    @Test
    public void bookmarksAndRecentChaptersListWhatWasSaved() {
        MainActivity activity = launch();
        MangaSite.Series moon = site.series("101");
        MangaDatabase database = new MangaDatabase(activity).open();
        database.insertBookmark(moon.title, moon.url(), moon.id, moon.chapters.get(0).url());
        database.setChapterProgression(moon.chapters.get(1).url(), 2, 3, false);
        // The recent entry carries its own label, which the recent list shows as the series, and
        // its page progress of 2 of 3.
        database.setRecentChapter(moon.chapters.get(1).url(), "Moonlit Garden v1 c3", moon.id);
        database.close();

        activity.selectScreen(4);
        ListAdapter bookmarks = shownList(activity, MainActivity.BookmarksFragment.class);
        assertEquals(List.of("Moonlit Garden"), titles(bookmarks));
        click(listView(activity), 0);
        shownList(activity, MainActivity.SerieFragment.class);

        activity.selectScreen(5);
        ListAdapter recent = shownList(activity, MainActivity.RecentChaptersFragment.class);
        ChapterInfoData chapter = (ChapterInfoData) recent.getItem(0);
        assertEquals("Moonlit Garden v1 c3", chapter.getSerie());
        assertEquals(2, chapter.getLastPage());
        click(listView(activity), 0);
        // The recent row reopens its chapter in the reader with the same URL.
        assertEquals(chapter.getUrl(), ((ChapterInfoData) shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("item")).getUrl());

        // The clear menu item empties the recent chapters list.
        shadowOf(activity).clickMenuItem(R.string.menu_clear);
        assertEquals(0, listView(activity).getAdapter().getCount());
    }
}
