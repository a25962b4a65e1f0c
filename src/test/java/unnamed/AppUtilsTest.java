/*
 * Checks AppUtils' parsing of the site's release-date text and series ids, its building of reader
 * page links, and its swap of the image host, which it reads from the default shared preferences
 * of Robolectric's application.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import net.melvono.bplusmangareader.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AppUtilsTest extends AppTestBase {

    @Test
    public void releaseDatesParseAndAnythingElseGivesNull() {
        Calendar date = Calendar.getInstance();
        // The accepted text is day, full month name, year, a dash, then a 12-hour time with AM or
        // PM, so 03:12 PM must come back as hour 15.
        date.setTime(AppUtils.getDate("05 March 2014 - 03:12 PM"));
        assertEquals(2014, date.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(15, date.get(Calendar.HOUR_OF_DAY));
        // Relative words, ISO-style dates and null are outside that format and give null rather
        // than throwing.
        assertNull(AppUtils.getDate("yesterday"));
        assertNull(AppUtils.getDate("2014-03-05 15:12"));
        assertNull(AppUtils.getDate(null));
    }

    @Test
    public void seriesIdIsTheDigitsAfterTheLastDashR() {
        // The earlier -r in moonlit-r-garden is skipped, so only the last -r followed by digits
        // gives the id, and a trailing slash is allowed.
        assertEquals("101", AppUtils.getBatotoId("https://bato.to/comic/_/comics/moonlit-r-garden-r101"));
        assertEquals("404", AppUtils.getBatotoId("/comic/_/comics/night-hunter-r404/"));
        assertNull(AppUtils.getBatotoId("https://bato.to/comic/_/comics/moonlit-garden"));
        assertNull(AppUtils.getBatotoId("https://bato.to/comic/_/comics/moonlit-garden-rx"));
        assertNull(AppUtils.getBatotoId(null));
    }

    @Test
    public void readerUrlNamesTheChapterAndItsPage() {
        // A link with no page suffix opens page 1, and an underscore after the chapter id gives
        // the page number.
        assertEquals("https://bato.to/areader?id=1005&p=1", AppUtils.getReaderUrl("https://bato.to/reader#1005"));
        assertEquals("https://bato.to/areader?id=1005&p=3", AppUtils.getReaderUrl("https://bato.to/reader#1005_3"));
    }

    @Test
    public void imageServerSettingReplacesTheHostAndItsDefaultKeepsIt() {
        Context context = RuntimeEnvironment.getApplication();
        String page = "https://img.bato.to/page/1005/2.png";
        // With the setting unset the URL comes back unchanged, and once a host is stored only the
        // host part is replaced.
        assertEquals(page, AppUtils.switchImageServer(context, page));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_switch_server", "img2.bato.to").commit();
        assertEquals("https://img2.bato.to/page/1005/2.png", AppUtils.switchImageServer(context, page));
    }
}
