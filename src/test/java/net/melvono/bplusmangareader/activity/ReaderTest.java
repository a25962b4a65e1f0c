/*
 * Robolectric tests of the chapter reader. Each test writes its settings first, then builds a
 * ChapterInfoData from a chapter of the test site (`site`) and opens ReaderPagerActivity with it.
 * It waits until the loading bar is gone, then drives the reader with buttons, volume keys,
 * synthetic drags, zooms and tool clicks. It checks the pager item, the "page / count" text,
 * cached files, site requests, the result intent and what the reader stored in the database and
 * preferences.
 */
package net.melvono.bplusmangareader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mangasite.MangaSite;
import net.cyl.directionalviewpager.ViewPager;
import net.melvono.bplusmangareader.AppTestBase;
import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.ChapterInfoData;
import net.melvono.bplusmangareader.imageview.ImageViewTouch;
import unnamed.MangaDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends AppTestBase {

    /**
     * Copies the fields the reader needs from a site chapter into the bean that open() passes as
     * the "item" extra: series title, volume, number, title, URL and series id.
     */
    static ChapterInfoData chapter(MangaSite.Chapter c) {
        ChapterInfoData chapter = new ChapterInfoData();
        chapter.setSerie(c.series.title);
        chapter.setVolume(c.volume);
        chapter.setChapter(c.number);
        chapter.setChapterTitle(c.title);
        chapter.setUrl(c.url());
        chapter.setBatotoSerieId(c.series.id);
        return chapter;
    }

    /**
     * Only Boolean values are stored as booleans; every other value is cast to String, so passing,
     * say, an Integer throws ClassCastException.
     */
    static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit() writes synchronously, so the value is already stored when a reader opened on
        // the next line reads its settings.
        editor.commit();
    }

    static ReaderPagerActivity open(ChapterInfoData chapter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderPagerActivity.class).putExtra("item", chapter);
        // setup() takes the activity through create, start and resume, so it returns while pages
        // may still be downloading; use openLoaded() to wait for them.
        return Robolectric.buildActivity(ReaderPagerActivity.class, intent).setup().get();
    }

    static ReaderPagerActivity openLoaded(ChapterInfoData chapter) {
        ReaderPagerActivity reader = open(chapter);
        // The chapter loading bar is hidden once the page list has been prepared, which is the
        // point the tests treat as "loaded".
        waitFor(() -> reader.findViewById(R.id.progressBarLoadingChapter).getVisibility() == View.GONE);
        return reader;
    }

    static String position(Activity reader) {
        // The position text reads like "2 / 3"; after a failed download it carries a suffix such
        // as "1 / 3 (0)".
        return ((TextView) reader.findViewById(R.id.navigationTextPosition)).getText().toString();
    }

    static ViewPager pager(Activity reader) {
        return (ViewPager) reader.findViewById(R.id.pageViewPager);
    }

    /** Drags the pager by fraction of a page: toward the next item, or the previous one when it is negative. */
    static void drag(ViewPager pager, float fraction, boolean vertical) {
        // The finger starts near the far edge for a forward drag and near the near edge for a
        // backward one, so there is room to travel. Example: width 480 and fraction 0.7 give start
        // 432 and steps 432, 418, 264, 96. Fraction -0.3 gives start 48 and steps 48, 54, 120,
        // 192.
        float size = vertical ? pager.getHeight() : pager.getWidth();
        float start = fraction > 0 ? size * 0.9f : size * 0.1f;
        long time = SystemClock.uptimeMillis();
        float[] steps = {start, start - fraction * 20, start - size * fraction / 2, start - size * fraction};
        // The first step is the press and the rest are moves 10 ms apart. The other axis stays
        // fixed at 100 so the motion lies along one direction only.
        for (int i = 0; i < steps.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            float x = vertical ? 100 : steps[i];
            float y = vertical ? steps[i] : 100;
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, y, 0));
        }
        float x = vertical ? 100 : steps[3];
        float y = vertical ? steps[3] : 100;
        // The release comes at the last step's position, 50 ms after the press, so the pager
        // decides between turning and snapping back from the distance covered.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
        // Idling the main looper for a second lets the settle scroll finish before the caller
        // checks the current item.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void chapterPagesAreDownloadedCachedAndShown() {
        MangaSite.Chapter c = site.series("101").chapters.get(0);
        ReaderPagerActivity reader = openLoaded(chapter(c));

        // Three pages; in the default right-to-left mode the reader shows page 1 first.
        assertEquals("1 / 3", position(reader));
        assertEquals("Moonlit Garden v1 c3 : Partie 3", ((TextView) reader.findViewById(R.id.chapterNameText)).getText().toString());
        // right to left: page 1 is the last item
        assertEquals(2, pager(reader).getCurrentItem());
        // Pages are cached in a folder named after the decimal hash code of the chapter URL, which
        // may be negative.
        File folder = new File(reader.getCacheDir(), "" + c.url().hashCode());
        String[] files = folder.list();
        int pages = 0, thumbs = 0, html = 0;
        // Files are sorted by prefix: "thumb_" are thumbnails, "page_" are fetched reader pages,
        // and everything else is a page image. Three images and three thumbnails, but four "page_"
        // files, are expected.
        for (String name : files) {
            if (name.startsWith("thumb_")) thumbs++;
            else if (name.startsWith("page_")) html++;
            else pages++;
        }
        assertEquals(3, pages);
        assertEquals(3, thumbs);
        assertEquals(4, html);
        // The last page is requested with p=3, which shows that every page number up to the count
        // was fetched.
        assertTrue(site.requests().contains("bato.to/areader?id=" + c.id + "&p=3"));
        // The last pager child is the view at the highest item, which in right-to-left order is
        // page 1.
        ImageViewTouch shown = (ImageViewTouch) ((ViewGroup) pager(reader).getChildAt(pager(reader).getChildCount() - 1)).findViewById(R.id.imageViewReader);
        waitFor(() -> shown.getDrawable() != null);

        // a second opening reads the pages from the cache
        int asked = site.requests().size();
        openLoaded(chapter(c));
        // An unchanged request count shows the second opening fetched nothing.
        assertEquals(asked, site.requests().size());
        // without the cache every page is fetched again
        setting("setting_keep_cache", false);
        openLoaded(chapter(c));
        // The count doubles because the cached opening added nothing and this uncached opening
        // repeats every request of the first load.
        assertEquals(2 * asked, site.requests().size());
    }

    @Test
    public void pagingRightToLeftFollowsButtonsKeysAndDrags() {
        ReaderPagerActivity reader = openLoaded(chapter(site.series("101").chapters.get(0)));
        // In right-to-left mode "next" lowers the pager item, from 2 to 1.
        reader.findViewById(R.id.navigationButtonNext).performClick();
        assertEquals(1, pager(reader).getCurrentItem());
        assertEquals("2 / 3", position(reader));
        // Volume up turns to the next page and volume down, further on, to the previous one.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("3 / 3", position(reader));
        reader.findViewById(R.id.navigationButtonFirst).performClick();
        assertEquals("1 / 3", position(reader));
        reader.findViewById(R.id.navigationButtonLast).performClick();
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("2 / 3", position(reader));
        reader.findViewById(R.id.navigationButtonPrevious).performClick();
        assertEquals("1 / 3", position(reader));

        // the next page is the pager's previous item: a drag past the truncator fraction turns to it
        drag(pager(reader), -0.3f, false);
        // A drag of 0.3 page is released before the turning point, so the page stays.
        assertEquals("1 / 3", position(reader));
        drag(pager(reader), -0.7f, false);
        assertEquals("2 / 3", position(reader));
        // A positive drag moves toward the pager's next item, which is the previous page here.
        drag(pager(reader), 0.7f, false);
        assertEquals("1 / 3", position(reader));
    }

    @Test
    public void rightToLeftWithANextChapterUnzoomsThePageLeftByAButton() {
        // With this setting the pager gains one item before the pages for the next chapter.
        setting("setting_open_next_chapter", true);
        ReaderPagerActivity reader = openLoaded(chapter(site.series("101").chapters.get(3)));
        ViewPager pager = pager(reader);
        // item 0 is the next chapter, so page 1 is item 3
        assertEquals(3, pager.getCurrentItem());
        ImageViewTouch page = null;
        // The view for item 3 is found by its left edge: items are laid out one page width apart,
        // so item 3 starts at 3 × width.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == 3 * pager.getWidth()) {
                page = (ImageViewTouch) pager.getChildAt(i).findViewById(R.id.imageViewReader);
            }
        }
        page.zoomTo(2f, 10f);
        // The zoom is animated, so the looper is idled before the scale is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(2f, page.getScale(), 0.01f);
        reader.findViewById(R.id.navigationButtonNext).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("2 / 3", position(reader));
        // Turning the page by the button resets the page it left to scale 1.
        assertEquals(1f, page.getScale(), 0.01f);
    }

    @Test
    public void verticalReadingPagesDownAndZoomStopsSwipes() {
        // "V" selects vertical paging, in which items run in reading order from item 0.
        setting("setting_reading_direction_pager", "V");
        setting("setting_reading_transition", "D");
        ReaderPagerActivity reader = openLoaded(chapter(site.series("101").chapters.get(0)));
        ViewPager pager = pager(reader);
        assertEquals(0, pager.getCurrentItem());
        // A forward vertical drag of 0.7 page turns once, while 0.3 snaps back.
        drag(pager, 0.7f, true);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 3", position(reader));
        drag(pager, 0.3f, true);
        assertEquals(1, pager.getCurrentItem());

        ImageViewTouch page = (ImageViewTouch) pager.getChildAt(1).findViewById(R.id.imageViewReader);
        page.zoomTo(2f, 10f);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(2f, page.getScale(), 0.01f);
        // While the page is zoomed a drag of 0.7 page does not turn it, but the button below still
        // does.
        drag(pager, 0.7f, true);
        assertEquals(1, pager.getCurrentItem());
        reader.findViewById(R.id.navigationButtonNext).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void draggingPastTheLastPageHandsBackTheNextChapter() {
        setting("setting_open_next_chapter", true);
        // "LR" runs pages left to right, so the last page is the highest item and a forward drag
        // past it leaves the chapter.
        setting("setting_reading_direction_pager", "LR");
        MangaSite.Series moon = site.series("101");
        ReaderPagerActivity reader = openLoaded(chapter(moon.chapters.get(3)));
        reader.findViewById(R.id.navigationButtonLast).performClick();
        // The looper is idled so the jump to the last page has settled before the drag.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drag(pager(reader), 0.4f, false);

        // Dragging past the last page finishes the reader. Its result names the chapter to open
        // next and returns the item marked as read.
        assertTrue(reader.isFinishing());
        Intent result = shadowOf(reader).getResultIntent();
        // The expected next chapter is index 1 of the site list, not index 2.
        assertEquals(moon.chapters.get(1).url(), result.getStringExtra("nextChapter"));
        ChapterInfoData item = result.getParcelableExtra("item");
        assertTrue(item.isMarkedAsRead());
    }

    @Test
    public void progressIsSavedOnCloseAndTheNextOpeningResumesThere() {
        MangaSite.Chapter c = site.series("202").chapters.get(0);
        ReaderPagerActivity reader = openLoaded(chapter(c));
        reader.findViewById(R.id.navigationButtonNext).performClick();
        // Going back ends the reader and returns the item with the page reached.
        reader.onBackPressed();

        ChapterInfoData item = shadowOf(reader).getResultIntent().getParcelableExtra("item");
        // Page 2 of 3 was reached, so the chapter is not marked read and there is no next chapter.
        assertEquals(2, item.getLastPage());
        assertFalse(item.isMarkedAsRead());
        assertNull(shadowOf(reader).getResultIntent().getStringExtra("nextChapter"));
        MangaDatabase database = new MangaDatabase(reader).open();
        Object[] progress = database.getChapterProgressions(c.url());
        android.database.Cursor recent = database.getRecentChapters();
        assertTrue(recent.moveToFirst());
        // The recent chapters list stores the name with " - " before the chapter title, while the
        // reader header uses " : ".
        assertEquals("Iron Fist Academy v1 c3 - Partie 3", recent.getString(0));
        recent.close();
        database.close();
        // Progress index 0 is the fraction read, 2 of 3 pages; index 3 holds the page count, 3.
        assertEquals(2f / 3, (Float) progress[0], 0.001f);
        assertEquals(3, progress[3]);

        // Reopening with the returned item resumes at the saved page rather than page 1.
        ReaderPagerActivity again = openLoaded(item);
        assertEquals("2 / 3", position(again));
    }

    @Test
    public void readerToolsWork() {
        ReaderPagerActivity reader = openLoaded(chapter(site.series("101").chapters.get(0)));
        View gallery = reader.findViewById(R.id.listViewThumb);
        // The gallery button shows the thumbnail list, one row per page. Clicking row 2 jumps to
        // page 3.
        reader.findViewById(R.id.showGallery).performClick();
        assertEquals(View.VISIBLE, gallery.getVisibility());
        ListView thumbs = (ListView) gallery;
        assertEquals(3, thumbs.getAdapter().getCount());
        thumbs.performItemClick(null, 2, 0);
        assertEquals("3 / 3", position(reader));

        reader.findViewById(R.id.screenBrightness).performClick();
        // One click sets brightness step 1, a window brightness of 0.25, and stores the step under
        // setting_brightness_viewer.
        assertEquals(0.25f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(reader).getInt("setting_brightness_viewer", 0));

        // Rotation clicks go from free orientation to locked portrait, and a second click releases
        // the lock.
        reader.findViewById(R.id.screenRotation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.screenRotation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, reader.getRequestedOrientation());

        ViewGroup root = (ViewGroup) reader.findViewById(R.id.rootId);
        // The child count is taken before the long click because the tooltip is added as a new
        // last child of the root.
        int children = root.getChildCount();
        reader.findViewById(R.id.screenBrightness).performLongClick();
        TextView tip = (TextView) root.getChildAt(children);
        assertEquals(reader.getString(R.string.tooltip_screen_brightness), tip.getText().toString());

        reader.findViewById(R.id.colorFilter).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CompoundButton) dialog.findViewById(R.id.switchEnableFilter)).setChecked(true);
        dialog.findViewById(R.id.fab3).performClick();
        ((SeekBar) dialog.findViewById(R.id.seekBarPercentage)).setProgress(40);
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog's confirm button before the stored values are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0xFF6D00, PreferenceManager.getDefaultSharedPreferences(reader).getInt("color_filter", 0));
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(reader).getInt("color_filter_percentage", 0));
        // The overlay alpha comes from the percentage: 40% of 255 is 102, which is 0x66, placed in
        // front of the colour 0xFF6D00.
        assertEquals(0x66FF6D00, ((android.graphics.drawable.ColorDrawable) reader.findViewById(R.id.colorFilterId).getBackground()).getColor());

        View infoBar = reader.findViewById(R.id.infoBar);
        int shown = infoBar.getVisibility();
        // A press and a release at the same point on a page form a single tap.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        ImageViewTouch page = (ImageViewTouch) pager(reader).getChildAt(0).findViewById(R.id.imageViewReader);
        page.dispatchTouchEvent(tap);
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // The looper is idled two seconds so handling posted after the tap has run before the info
        // bar is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(infoBar.getVisibility() == shown);
    }

    @Test
    public void aPageThatTimesOutIsFetchedAgainIntoItsOwnPlace() {
        MangaSite.Chapter c = site.series("202").chapters.get(0);
        // The test site makes page 2 of this chapter time out on the first try.
        c.timeoutPage = 2;
        ReaderPagerActivity reader = openLoaded(chapter(c));
        assertNull(ShadowToast.getTextOfLatestToast());
        reader.findViewById(R.id.showGallery).performClick();
        java.util.List<File> thumbs = ((unnamed.PageThumbAdapter) ((ListView) reader.findViewById(R.id.listViewThumb)).getAdapter()).getList();
        // Three distinct thumbnail files show that the page fetched again filled its own place
        // rather than repeating another page's file.
        assertEquals(3, new java.util.HashSet<>(thumbs).size());
    }

    @Test
    public void aPageWithNoImageOrNoSiteEndsTheDownloadWithTheToast() {
        MangaSite.Chapter c = site.series("303").chapters.get(0);
        // The test site serves this chapter's pages without an image.
        c.imageless = true;
        ReaderPagerActivity reader = openLoaded(chapter(c));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(reader.getString(R.string.toast_msg_data_problem), ShadowToast.getTextOfLatestToast());
        // The "(0)" after the position shows a failed download.
        assertEquals("1 / 3 (0)", position(reader));

        ShadowToast.reset();
        // With the site unreachable the download also ends with a toast. The preparing bar stays
        // visible and the loading text view remains in the layout.
        site.setReachable(false);
        ReaderPagerActivity offline = openLoaded(chapter(site.series("303").chapters.get(1)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.progressBarLoadingPreparing).getVisibility());
        assertNotNull(offline.findViewById(R.id.loadingPageTextView));
    }
}
