/*
 * Downloads a listing page, collects the series links from one of its boxes and opens the matching
 * list screen. doInBackground fetches the page with up to three tries, and parseHTML fills the
 * series list from the box chosen by mode, marking each entry with its stored bookmark state.
 * onPostExecute then passes that list to the highest-rated fragment for mode 1 or to the
 * recent-series fragment for mode 2. The activity is held weakly and checked before each use.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.activity.MainActivity;
import net.melvono.bplusmangareader.bean.SerieInfoData;

public class SerieListTask extends AsyncTask<URL, Integer, Long> {

    private WeakReference<Activity> activityRef;
    /**
     * mode does two jobs: it indexes the page's general boxes and it selects the fragment. Mode 1
     * reads the second box, and mode 2 reads the third.
     */
    private int mode = 1;
    /**
     * Filled on the background thread in parseHTML and read on the UI thread in onPostExecute,
     * which runs afterwards.
     */
    private final ArrayList<Parcelable> series = new ArrayList<>();

    public SerieListTask(Activity activity, int mode) {
        activityRef = new WeakReference<>(activity);
        this.mode = mode;
    }

    /**
     * Works like the detail task's fetch, except that it follows one redirect. A non-200 status or
     * an unknown host gives an empty string after a toast, and other exceptions are rethrown for
     * the retry loop.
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
            conn = AppUtils.getProtectedConnection(conn);
            int responseCode = conn.getResponseCode();

            // Only one 301 or 302 hop is followed; a second redirect ends in the non-200 branch
            // below.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newUrl = conn.getHeaderField("Location");
                conn.disconnect();
                conn = (HttpURLConnection) AppUtils.getURLConnection(new URL(newUrl));
                conn.setRequestMethod("GET");
                conn.connect();
                conn = AppUtils.getProtectedConnection(conn);
                responseCode = conn.getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                String line = reader.readLine();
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
     * Unlike the detail task, errors here are only logged. A page that fails to parse still
     * returns a positive length, so an empty or partial list is shown.
     */
    protected void parseHTML(String html) throws Exception {

        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            MangaDatabase mangaDataBase = new MangaDatabase(activityRef.get());
            mangaDataBase.open();

            try {

                Document doc = Jsoup.parse(html);
                Elements divs = doc.select("div.general_box");
                // With exactly two boxes, mode 2 indexes past the end; the exception is caught
                // below and the list stays as filled so far.
                if (divs != null && divs.size() >= 2) {
                    Element div = divs.get(mode);
                    // For each item of the feed list, the first link inside the item's second div
                    // is taken as the series title and address.
                    Elements elements = div.select("ul.hfeed > li > div:eq(1) > a:first-child");

                    String serieName;
                    String serieUrl;
                    String batotoId;
                    for (Element e : elements) {
                        serieName = e.text().trim();
                        serieUrl = e.attr("href");
                        batotoId = AppUtils.getBatotoId(serieUrl);
                        SerieInfoData serie = new SerieInfoData();
                        serie.setSerie(serieName);
                        serie.setUrl(serieUrl);
                        serie.setBatotoSerieId(batotoId);
                        // The bookmark flag is looked up by the series address as it appears in
                        // the page, which is also what gets stored as its URL.
                        serie.setBookmarked(mangaDataBase.isUrlSerieBookmarked(serieUrl));
                        serie.setShowAllFields(false);

                        series.add(serie);
                    }
                }

            } catch (Exception e) {
                LogUtil.e("B+ Manga Reader", e.getMessage());
            } finally {
                mangaDataBase.close();
            }
        }
    }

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
     * A positive length opens a fragment only for mode 1 or 2; any other mode just rebuilds the
     * menu and hides the indicator.
     */
    @Override
    protected void onPostExecute(Long result) {

        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {

            if (result > 0) {

                if (activityRef.get() instanceof MainActivity) {
                    if (mode == 1) {
                        ((MainActivity) activityRef.get()).openFragment(MainActivity.HighestRatedFragment.class, series);
                    } else {
                        if (mode == 2) {
                            ((MainActivity) activityRef.get()).openFragment(MainActivity.RecentSeriesFragment.class, series);
                        }
                    }
                }

                activityRef.get().invalidateOptionsMenu();

            }

            ((MainActivity) activityRef.get()).hideRefreshIndicator();

        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {

        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity) {
            ((MainActivity) activityRef.get()).hideRefreshIndicator();
        }
        super.onCancelled();
    }

    /**
     * Unlike the detail task, this one does not store the requested URL; only the series list
     * carries data to onPostExecute.
     */
    @Override
    protected Long doInBackground(URL... params) {

        String result;
        int count;

        try {

            boolean done = false;
            count = 0;
            result = "";
            // Retry the download up to three times on I/O errors
            while (count < 3 && !done && !isCancelled()) {
                try {
                    // An unknown host or a non-200 status returns an empty string without
                    // throwing, which ends the retries and later gives 0.
                    result = fetchPage(params[0]);
                    done = true;
                } catch (IOException e) {
                    count++;
                    if (count >= 3) throw e;
                }
            }

            // Escape early if cancel() is called
            if (!isCancelled()) {
                parseHTML(result);
                // Returns the page length, so any non-empty page counts as success whatever
                // parseHTML found.
                return (long) result.length();
            }

        } catch (IOException e) {
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
            }
        } catch (Exception e) {
            LogUtil.e("B+ Manga Reader", "Message: " + e.getMessage() + "\nURL: " + params[0].toExternalForm() + "\n", e);
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
            }
        }

        // 0 marks failure or cancellation, and onPostExecute then opens no fragment.
        return 0L;
    }
}
