/*
 * Checks that the Parcelable beans survive a trip through a Parcel. roundTrip writes a bean,
 * rewinds, rebuilds it with its CREATOR, asserts the reader consumed exactly the bytes written,
 * and then compares the marshalled bytes of the original and the copy. Each test fills the
 * setters, round-trips the bean and spot-checks a few getters, so a field that is dropped,
 * reordered or read with the wrong type shows up as a byte mismatch.
 */
package net.melvono.bplusmangareader;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;

import java.util.Date;

import net.melvono.bplusmangareader.bean.BookmarkSerieInfoData;
import net.melvono.bplusmangareader.bean.BrowseSerieInfoData;
import net.melvono.bplusmangareader.bean.LatestReleaseData;
import net.melvono.bplusmangareader.bean.RecentChapterData;
import net.melvono.bplusmangareader.bean.SerieInfoData;
import net.melvono.bplusmangareader.bean.SerieInfoDetailData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BeansTest extends AppTestBase {

    /**
     * Writes the bean to a fresh Parcel and returns its raw bytes; comparing two such arrays
     * stands in for a field-by-field equality check on the beans.
     */
    private static byte[] marshall(Parcelable bean) {
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /** Writes the bean, reads it back with its creator, and checks the copy writes the same bytes. */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T bean, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // Rewinds to the start so the creator reads what was just written; without this, reading
        // would begin at the end of the data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // Position equal to size means the creator read exactly as many bytes as writeToParcel
        // wrote, no fewer and no more.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        // Equal bytes mean every parcelled field came back in the same order with the same value.
        assertArrayEquals(marshall(bean), marshall(copy));
        return copy;
    }

    @Test
    public void chapterBeansKeepEveryParcelledField() {
        LatestReleaseData release = new LatestReleaseData();
        release.setSerie("Moonlit Garden");
        release.setVolume("1");
        release.setChapter("3");
        release.setUrl("https://bato.to/reader#1005");
        release.setChapterTitle("Part 3");
        release.setReleaseDate("13 March 2016 - 03:12 PM");
        release.setBatotoSerieId("101");
        release.setScanlator("Alpha Scans");
        release.setLanguage("English");
        release.setSerieBookmarked(true);
        release.setProgression(0.5f);
        release.setMarkedAsRead(true);
        release.setLastPage(2);
        release.setPageCount(4);
        release.setSerieUrl("https://bato.to/comic/_/comics/moonlit-garden-r101");
        release.setSerieImageUrl("https://img.bato.to/cover/101.png");
        // All sixteen setters above are filled, so the byte comparison covers each parcelled
        // field.
        LatestReleaseData copy = roundTrip(release, LatestReleaseData.CREATOR);
        assertEquals(release.getReleaseDate(), copy.getReleaseDate());
        assertEquals("https://img.bato.to/cover/101.png", copy.getSerieImageUrl());
        assertEquals(4, copy.getPageCount());

        RecentChapterData recent = new RecentChapterData();
        recent.setUrl("https://bato.to/reader#1005");
        // Date equality compares milliseconds, so the copy must hold the same instant,
        // 1234567890000 ms.
        recent.setDate(new Date(1234567890000L));
        assertEquals(new Date(1234567890000L), roundTrip(recent, RecentChapterData.CREATOR).getDate());
    }

    @Test
    public void seriesBeansKeepEveryParcelledField() {
        SerieInfoData serie = new SerieInfoData();
        serie.setSerie("Night Hunter");
        serie.setUrl("https://bato.to/comic/_/comics/night-hunter-r404");
        serie.setBatotoSerieId("404");
        serie.setRating("4.80/5");
        serie.setViewsNumber("45000");
        serie.setCompletedManga(true);
        serie.setMatureManga(true);
        serie.setAuthorArtist("Jun Kim");
        serie.setFollows("3900");
        serie.setLastUpdate("3/24/16");
        serie.setBookmarked(true);
        serie.setShowAllFields(false);
        SerieInfoData copy = roundTrip(serie, SerieInfoData.CREATOR);
        assertTrue(copy.isMatureManga() && !copy.isShowAllFields());

        SerieInfoDetailData detail = new SerieInfoDetailData();
        detail.setSerie("Night Hunter");
        detail.setNames("Yagari");
        detail.setSynopsis("A hunter.");
        // A 4 by 6 bitmap; the copy's height of 6 shows the thumbnail went through the parcel too.
        detail.setThumbnail(Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888));
        detail.setUrl("https://bato.to/comic/_/comics/night-hunter-r404");
        detail.setBatotoId("404");
        SerieInfoDetailData detailCopy = roundTrip(detail, SerieInfoDetailData.CREATOR);
        assertEquals(6, detailCopy.getThumbnail().getHeight());
        assertEquals("404", detailCopy.getBatotoId());

        BookmarkSerieInfoData bookmark = new BookmarkSerieInfoData();
        bookmark.setOnline(true);
        bookmark.setSerie("Night Hunter");
        bookmark.setUrl("https://bato.to/comic/_/comics/night-hunter-r404");
        bookmark.setBatotoId("404");
        bookmark.setDate(new Date(1234567890000L));
        bookmark.setNewChapters(true);
        assertTrue(roundTrip(bookmark, BookmarkSerieInfoData.CREATOR).isNewChapters());

        // A bean with nothing set must round-trip as well, so the write and read sides also have
        // to agree on unset fields.
        roundTrip(new BrowseSerieInfoData(), BrowseSerieInfoData.CREATOR);
    }
}
