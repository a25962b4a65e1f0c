/*
 * Downloads one series page in the background, scrapes it with jsoup and hands the results to the
 * main screen. doInBackground drives the work: it fetches the HTML with up to three tries, then
 * parseHTML fills the shared fields chapters and serieDetail. onPostExecute reads those fields on
 * the UI thread, but only when the returned page length is positive. While parsing, each chapter
 * row is filtered by the language set in default preferences and merged with reading progress from
 * the local database, which parseHTML opens and closes itself. The activity is held weakly and
 * checked before every use, so a finishing screen gets no toasts, indicator changes or fragment.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.nodes.TextNode;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.activity.MainActivity;
import net.melvono.bplusmangareader.bean.ChapterInfoData;
import net.melvono.bplusmangareader.bean.SerieInfoDetailData;

/**
 * The url field is set in doInBackground and read later in onPostExecute, so results are only
 * meaningful after a run, and an AsyncTask instance can be executed only once.
 */
public class SerieDetailTask extends AsyncTask<URL, Integer, Long> {

    /**
     * Absolute form of the requested page address; it is passed to the opened fragment and stored
     * on serieDetail.
     */
    private String url;
    /**
     * Both result fields stay null until parseHTML runs, and parseHTML skips the whole fill when
     * the activity is gone.
     */
    private ArrayList<Parcelable> chapters = null;
    private SerieInfoDetailData serieDetail = null;
    /**
     * Held weakly so the running task does not keep a closed activity in memory.
     */
    private WeakReference<Activity> activityRef;

    public SerieDetailTask(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns the body with its lines joined without separators, since readLine strips them. A
     * non-200 status or an unknown host is toasted and yields an empty string; any other exception
     * is logged and rethrown so that doInBackground can count it as a failed try.
     */
    private String fetchPage(URL myurl) throws Exception {

        HttpURLConnection conn = null;
        BufferedReader reader = null;
        InputStream in = null;
        StringBuilder builder = new StringBuilder();

        try {

            conn = (HttpURLConnection) AppUtils.getURLConnection(myurl);
            conn.setRequestMethod("GET");
            conn.connect();
            // The connection returned here replaces conn, so the status code and the body are read
            // from it.
            conn = AppUtils.getProtectedConnection(conn);
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                String line = reader.readLine();
                // A cancel stops reading midway; the partial text is returned, but doInBackground
                // then skips parsing it.
                while (line != null && !isCancelled()) {
                    builder.append(line);
                    line = reader.readLine();
                }
            } else {
                LogUtil.e("B+ Manga Reader", "Error: " + responseCode + "\nMessage: " + conn.getResponseMessage() + "\nURL: " + myurl);
                if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                    AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
                }
            }

        } catch (UnknownHostException e) {
            // This case is not rethrown, so it is never retried. It returns an empty page, and the
            // online check picks between a data-problem toast and a no-internet toast.
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                if (AppUtils.isOnline(activityRef.get())) {
                    LogUtil.e("B+ Manga Reader", activityRef.get().getResources().getString(R.string.alert_msg_host_not_found, myurl.toExternalForm()));
                    AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
                } else {
                    AppUtils.showToast(activityRef.get(), R.string.alert_msg_no_internet_error);
                }
            }
        } catch (Exception e) {
            LogUtil.e("B+ Manga Reader", e.getMessage(), e);
            throw e;
        } finally {
            // Closing the reader also closes the stream it wraps, so in needs no separate close.
            if (conn != null) {
                conn.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    /**
     * Replaces both result fields with fresh objects, so a second call drops earlier results. Any
     * exception is logged and rethrown, which makes doInBackground toast a data problem and return
     * 0.
     */
    protected void parseHTML(String html) throws Exception {

        chapters = new ArrayList<>();
        serieDetail = new SerieInfoDetailData();

        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            MangaDatabase mangaDataBase = new MangaDatabase(activityRef.get());
            mangaDataBase.open();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activityRef.get());

            // With an empty set, which is the default when nothing is stored, every language is
            // kept.
            Set<String> languages = preferences.getStringSet("setting_languages", new HashSet<String>());
            // This reads the field url, because the local url declared further down is not yet in
            // scope.
            String batotoSerieId = AppUtils.getBatotoId(url);

            String serieName = "";

            try {

                Document doc = Jsoup.parse(html);

                Elements titleDivs = doc.select("h1.ipsType_pagetitle");
                if (titleDivs != null) {
                    if (titleDivs.size() > 0) {
                        Element titleDiv = titleDivs.first();
                        serieName = titleDiv.text().trim();
                    }
                }

                // This local url shadows the field from here on, so code below that needs the page
                // address uses this.url.
                String language, volume, chapter, chapterTitle, scanlator, url, rate, releaseDate;

                float progression = 0f;
                int lastPage = 0;
                int pageCount = 0;
                boolean markedAsRead = false;

                Elements chaptersDivs = doc.select("table.chapters_list tr.row");
                if (chaptersDivs != null) {
                    if (chaptersDivs.size() > 0) {

                        // Per-row values are reset at the top of each row so they do not carry
                        // over from the previous row.
                        for (Element chapterDiv : chaptersDivs) {
                            language = null;
                            volume = null;
                            chapter = null;
                            chapterTitle = null;

                            String attribute = chapterDiv.attr("class");
                            // Takes the text after the first class token that starts with "lang_";
                            // for class "row lang_xx" the language is "xx", and with no such token
                            // it stays null.
                            for (StringTokenizer st = new StringTokenizer(attribute, " "); language == null && st.hasMoreTokens(); ) {
                                String token = st.nextToken();
                                if (token.startsWith("lang_")) {
                                    language = token.substring("lang_".length());
                                }
                            }

                            Elements linksDiv = chapterDiv.select("td:eq(0) a");
                            if (linksDiv != null && linksDiv.size() > 0) {
                                Element linkDiv = linksDiv.first();
                                url = linkDiv.attr("href");

                                List<TextNode> nodes = linkDiv.textNodes();
                                if (nodes != null) {
                                    if (nodes.size() > 0) {
                                        TextNode node = nodes.get(0);
                                        String name = node.text().trim();

                                        // Example: "Vol.2 Ch.15: Title" becomes volume "2" with
                                        // "Ch.15: Title" left over. If no space follows the volume
                                        // number, volume stays null and the leftover no longer
                                        // starts with "ch.", so the row gets no chapter and is
                                        // skipped.
                                        if (name.toLowerCase().indexOf("vol.") == 0) {
                                            name = name.substring("vol.".length()).trim();
                                            int pos = name.indexOf(' ');
                                            if (pos > 0) {
                                                volume = name.substring(0, pos);
                                                name = name.substring(pos + 1).trim();
                                            }
                                        }

                                        // Example: "Ch.15: Title" gives chapter "15" and title
                                        // "Title"; "Ch.7 Extra" gives chapter "7" with no title; a
                                        // bare "Ch.7" gives "7".
                                        if (name.toLowerCase().indexOf("ch.") == 0) {
                                            name = name.substring("ch.".length()).trim();
                                            int pos = name.indexOf(':');
                                            if (pos > 0) {
                                                chapter = name.substring(0, pos);
                                                chapterTitle = name.substring(pos + 1).trim();
                                            } else {
                                                pos = name.indexOf(' ');
                                                if (pos > 0) {
                                                    chapter = name.substring(0, pos);
                                                } else {
                                                    chapter = name;
                                                }
                                            }
                                        }

                                    }
                                }
                            } else {
                                url = null;
                            }

                            scanlator = chapterDiv.select("td:eq(2)").text().trim();
                            // If a row has no fifth cell, the exception here ends the whole parse,
                            // and the task reports a data problem.
                            releaseDate = chapterDiv.select("td:eq(4)").first().ownText();

                            // The language filter is applied before the link checks; rows that
                            // pass but lack a link or a chapter number are still dropped.
                            if (languages.size() == 0 || languages.contains(language)) {

                                if (url != null && chapter != null) {

                                    ChapterInfoData chapterData = new ChapterInfoData();
                                    chapterData.setSerie(serieName);
                                    chapterData.setChapter(chapter);
                                    // A root-relative href gets the site root prefixed; any other
                                    // value is stored as it is.
                                    chapterData.setUrl(url.startsWith("/") ? "https://bato.to" + url : url);
                                    chapterData.setVolume(volume);
                                    chapterData.setChapterTitle(chapterTitle);
                                    chapterData.setLanguage(language);
                                    chapterData.setScanlator(scanlator);
                                    chapterData.setBatotoSerieId(batotoSerieId);
                                    chapterData.setReleaseDate(releaseDate);

                                    // progression, last page, read flag and page count stored for this chapter
                                    Object[] progressions = mangaDataBase.getChapterProgressions(url);
                                    // The array holds 0 progression, 1 last page, 2 read flag and
                                    // 3 page count, and it is looked up by the raw href, before
                                    // the prefix above is added.
                                    progression = (Float) progressions[0];
                                    lastPage = (Integer) progressions[1];
                                    pageCount = (Integer) progressions[3];
                                    markedAsRead = (Boolean) progressions[2];
                                    chapterData.setProgression(progression);
                                    chapterData.setLastPage(lastPage);
                                    chapterData.setPageCount(pageCount);
                                    chapterData.setMarkedAsRead(markedAsRead);

                                    chapters.add(chapterData);
                                }
                            }
                        }
                    }
                }

                // The default is "0.00" when no rating block exists.
                rate = "0.00";
                Elements ratingDivs = doc.select("div.rating");
                if (ratingDivs != null) {
                    if (ratingDivs.size() > 0) {
                        rate = ratingDivs.first().text().trim();
                        // The text between the first '(' and the first space is kept, so "(4.50
                        // votes)" yields "4.50". If the first space comes before the '(' or either
                        // mark is missing, the whole trimmed text is kept.
                        int begin = rate.indexOf('(');
                        int end = rate.indexOf(' ');
                        if (begin >= 0 && end > begin) {
                            rate = rate.substring(begin + 1, end);
                        }
                    }
                }

                String names = "";
                String authors = "";
                String artists = "";
                String status = "";
                String synopsis = "";
                String genres = "";

                // Every row of every info table is scanned; a label that appears twice keeps the
                // last value.
                Elements rowDivs = doc.select("table.ipb_table tr");
                if (rowDivs != null) {
                    String name = null;
                    String value = null;
                    for (Element e : rowDivs) {
                        name = null;
                        value = null;
                        Elements rows = e.select("td");
                        // Only rows with exactly two cells are read, as label and value; any other
                        // row leaves name null and is ignored.
                        if (rows != null && rows.size() == 2) {
                            name = rows.first().text().trim();
                            value = rows.get(1).text().trim();
                        }
                        if (name != null && value != null) {
                            // Labels are matched by prefix. For the alt names, the span texts are
                            // joined, so spans "A" and "B" give "A; B"; with no spans, names
                            // becomes null rather than empty.
                            if (name.startsWith("Alt Names")) {
                                rows = rows.get(1).select("span");
                                if (rows != null) {
                                    value = null;
                                    for (Element ee : rows) {
                                        value = (value != null ? value + "; " : "") + ee.text().trim();
                                    }
                                }
                                names = value;
                            } else if (name.startsWith("Author")) {
                                authors = value;
                            } else if (name.startsWith("Artist")) {
                                artists = value;
                            } else if (name.startsWith("Status")) {
                                status = value;
                            } else if (name.startsWith("Description")) {
                                // Only the cell's direct text nodes are used, each trimmed and
                                // ended with a newline, so text inside child elements is dropped
                                // and the synopsis ends with "\n".
                                synopsis = "";
                                for (TextNode tn : rows.get(1).textNodes()) {
                                    synopsis += tn.text().trim() + "\n";
                                }
                            } else if (name.startsWith("Genres")) {
                                rows = rows.get(1).select("span");
                                if (rows != null) {
                                    value = null;
                                    for (Element ee : rows) {
                                        value = (value != null ? value + "; " : "") + ee.text().trim();
                                    }
                                }
                                genres = value;
                            }
                        }
                    }

                    // serieDetail is filled only here; the defaults above reach it when no row
                    // matched.
                    serieDetail.setSerie(serieName);
                    serieDetail.setNames(names);
                    serieDetail.setAuthors(authors);
                    serieDetail.setArtists(artists);
                    serieDetail.setStatus(status);
                    serieDetail.setSynopsis(synopsis);
                    serieDetail.setGenres(genres);
                    serieDetail.setRating(rate);
                    serieDetail.setBatotoId(AppUtils.getBatotoId(this.url));
                    serieDetail.setUrl(this.url);
                }

                // Only the first matching image is loaded, and the thumbnail stays unset if
                // loadThumbnail returns null.
                Elements images = doc.select("div.ipsBox > div > div > img[src]");
                if (images != null) {
                    if (images.size() > 0) {
                        String imgLink = images.first().attr("src");
                        serieDetail.setThumbnail(loadThumbnail(imgLink));
                    }
                }

            } catch (Exception e) {
                LogUtil.e("B+ Manga Reader", e.getMessage(), e);
                throw e;
            } finally {
                // The database is closed even when parsing throws.
                mangaDataBase.close();
            }
        }
    }

    /**
     * Reads the whole image into memory, then decodes twice: first only the bounds, then the
     * pixels with a sample size that shrinks large images toward 400 px. An I/O error leaves bytes
     * null, so the result is null.
     */
    private Bitmap loadThumbnail(String imageUrl) {

        Bitmap bitmap = null;
        InputStream in = null;
        byte[] bytes = null;

        try {
            in = new BufferedInputStream(new URL(imageUrl).openStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[4000];
            int len;
            while ((len = in.read(data)) > 0) {
                out.write(data, 0, len);
            }
            bytes = out.toByteArray();

        } catch (IOException ignored) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }

        if (bytes != null) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            options.inSampleSize = 1;

            if (options.outHeight > 400 || options.outWidth > 400) {

                final int height = options.outHeight;
                final int width = options.outWidth;

                // Example: height 1200 and width 800 give ratios 3 and 2, so inSampleSize is 2. A
                // narrow image such as height 500 and width 100 gives ratios 1 and 0;
                // BitmapFactory treats any value below 1 as 1.
                int heightRatio = Math.round((float) height / 400);
                int widthRatio = Math.round((float) width / 400);

                // Choose the smallest ratio as inSampleSize value.
                options.inSampleSize = heightRatio >= widthRatio ? widthRatio : heightRatio;
            }

            options.inJustDecodeBounds = false;
            // BitmapFactory returns null here when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }

        return bitmap;
    }

    /**
     * Runs on the UI thread before the download starts; only a MainActivity has the refresh
     * indicator.
     */
    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            if (activityRef.get() instanceof MainActivity) {
                ((MainActivity) activityRef.get()).showRefreshIndicator();
            }
        }
    }

    /**
     * A positive result means a non-empty page was fetched and parsed without error, and only then
     * is the series fragment opened and the options menu rebuilt. The indicator is hidden whenever
     * the activity is still usable.
     */
    @Override
    protected void onPostExecute(Long result) {

        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {

            if (result > 0) {

                // chapters is still null when parseHTML found the activity gone, so an empty list
                // is passed instead.
                if (chapters == null) chapters = new ArrayList<>();

                if (activityRef.get() instanceof MainActivity) {
                    ((MainActivity) activityRef.get()).openFragment(MainActivity.SerieFragment.class, chapters, url, serieDetail);
                }

                activityRef.get().invalidateOptionsMenu();

            }

            ((MainActivity) activityRef.get()).hideRefreshIndicator();

        }
        super.onPostExecute(result);
    }

    /**
     * Runs instead of onPostExecute after cancel(), so the indicator is hidden here as well.
     */
    @Override
    protected void onCancelled() {

        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity) {
            ((MainActivity) activityRef.get()).hideRefreshIndicator();
        }
        super.onCancelled();
    }

    /**
     * Returns the length of the fetched HTML, or 0 on failure, cancellation or an empty page;
     * onPostExecute uses only its sign.
     */
    @Override
    protected Long doInBackground(URL... params) {

        String htmlResult;
        int count;

        try {
            // The field is set before fetching so that it is filled even when the fetch fails.
            url = params[0].toExternalForm();

            boolean done = false;
            count = 0;
            htmlResult = "";
            // Retry the download up to three times on I/O errors
            while (count < 3 && !done && !isCancelled()) {
                try {
                    // An unknown host or a non-200 status returns normally with an empty page,
                    // which ends the loop and later yields 0.
                    htmlResult = fetchPage(params[0]);
                    done = true;
                } catch (IOException e) {
                    count++;
                    if (count >= 3) throw e;
                }
            }

            // Escape early if cancel() is called
            if (!isCancelled()) {
                parseHTML(htmlResult);
                // The return value is the page length, so a 12000-character page returns 12000.
                return (long) htmlResult.length();
            }

        } catch (IOException e) {
            // Reached only when the third try fails, because earlier I/O failures are absorbed by
            // the loop.
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
            }
        } catch (Exception e) {
            // Parse errors rethrown by parseHTML and other non-I/O failures end up here and are
            // logged together with the URL.
            LogUtil.e("B+ Manga Reader", "Message: " + e.getMessage() + "\nURL: " + params[0].toExternalForm() + "\n", e);
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
            }
        }

        // Reached on any caught failure or when a cancel happened before parsing.
        return 0L;
    }
}
