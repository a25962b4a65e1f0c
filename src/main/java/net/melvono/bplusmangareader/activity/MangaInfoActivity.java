/*
 * Shows details for one manga in a dialog-style screen. onCreate reads the id and title extras,
 * shows the title and starts a MangaInfoTask on the thread pool against the comic_pop page for
 * that id. The task downloads the page in the background, uses Jsoup to pull an image URL and
 * labelled table rows from it, then fetches and decodes the thumbnail. onPostExecute passes the
 * task's fields to showData on the UI thread, which hides the progress bar and fills the views;
 * any field not found stays null.
 */
package net.melvono.bplusmangareader.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.melvono.bplusmangareader.R;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unnamed.AppUtils;
import org.jsoup.select.Elements;
import org.jsoup.Jsoup;

public class MangaInfoActivity extends Activity {

    private TextView nameView, authorView, genreView, typeView, statusView, descriptionView;
    private ImageView thumbView;
    private View progressBar, dataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mangainfo);
        progressBar = findViewById(R.id.progressBarLoading);
        dataView = findViewById(R.id.viewData);

        thumbView = (ImageView) findViewById(R.id.imageViewThumb);
        nameView = (TextView) findViewById(R.id.textViewNameValue);
        authorView = (TextView) findViewById(R.id.textViewAuthorValue);
        genreView = (TextView) findViewById(R.id.textViewGenreValue);
        typeView = (TextView) findViewById(R.id.textViewTypeValue);
        statusView = (TextView) findViewById(R.id.textViewStatusValue);
        descriptionView = (TextView) findViewById(R.id.textViewDescriptionValue);

        // Both extras must be present: if getExtras() or either get() returns null, toString
        // throws and the activity fails to start.
        String id = getIntent().getExtras().get("id").toString();
        String title = getIntent().getExtras().get("title").toString();
        TextView tv = (TextView) findViewById(R.id.textViewTitle);
        tv.setText(title);
        // If the URL is malformed, the exception is swallowed, no task runs, and the progress bar
        // stays visible with no data.
        try {
            URL url = new URL("https://bato.to/comic_pop?id=" + id);
            new MangaInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (MalformedURLException e) {}
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // From API 24 (N) on, the superclass is not called, so no view state is written into the
        // bundle; earlier versions save as usual.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    public void closeDialog(View view) {
        finish();
    }

    class MangaInfoTask extends AsyncTask<URL, Integer, Integer> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the UI thread; each stays null when its source is missing or a download fails.
         */
        private Bitmap thumbnail = null;
        private String altNames = null, authors = null;
        private String genres = null, type = null, status = null, description = null;

        private MangaInfoTask() {}

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Runs whatever the outcome, so the progress bar is always replaced, possibly by empty
            // fields.
            showData(thumbnail, altNames, authors, genres, type, status, description);
        }

        @Override
        protected Integer doInBackground(URL... urls) {
            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            InputStream in;
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) AppUtils.getURLConnection(urls[0]);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // The connection returned here, not the one just connected, is the one whose
                // status and body are read and which is disconnected.
                urlConnection = AppUtils.getProtectedConnection(urlConnection);
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(in));
                    // Line breaks are dropped as lines are appended.
                    String line = br.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = br.readLine();
                    }
                }
            } catch (Exception e) {
                // Any failure, including one partway through the read, empties the buffer so that
                // all parsing below is skipped.
                sb.setLength(0);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
                if (br != null) {try {br.close();}catch (IOException e){}}
            }
            // An empty body, from a non-200 status or an error, leaves every field null.
            if (sb.length() > 0) {
                Document doc = Jsoup.parse(sb.toString());
                String thumbUrl = null;
                // The first img with a src anywhere on the page is taken as the thumbnail.
                Elements elements = doc.select("img[src]");
                if (elements != null && elements.size() > 0) {
                    Element img = elements.first();
                    thumbUrl = img.attr("src");
                }
                // Each row with at least two cells is matched by the start of its first cell's
                // text, and the second cell holds the value; a later row with the same label
                // overwrites the earlier value.
                elements = doc.select("table.ipb_table tr");
                if (elements != null) {
                    for (Element row : elements) {
                        Elements cells = row.select("td");
                        if (cells != null && cells.size() >= 2) {
                            String label = cells.get(0).text().trim();
                            if (label.startsWith("Alt Names")) {
                                Elements tags = cells.get(1).select("span");
                                // sb still holds the page text, so it must be cleared before
                                // reuse. Span texts are joined with "; ", e.g. spans "A" and "B"
                                // give "A; B".
                                sb.setLength(0);
                                if (tags != null) {
                                    for (Element el : tags) {
                                        if (sb.length() > 0) sb.append("; ");
                                        sb.append(el.text().trim());
                                    }
                                }
                                altNames = sb.toString();
                            } else if (label.startsWith("Author/Artist")) {
                                // Authors are taken from link elements rather than spans.
                                Elements tags = cells.get(1).select("a");
                                sb.setLength(0);
                                if (tags != null) {
                                    for (Element el : tags) {
                                        if (sb.length() > 0) sb.append("; ");
                                        sb.append(el.text().trim());
                                    }
                                }
                                authors = sb.toString();
                            } else if (label.startsWith("Genres")) {
                                Elements tags = cells.get(1).select("span");
                                sb.setLength(0);
                                if (tags != null) {
                                    for (Element el : tags) {
                                        if (sb.length() > 0) sb.append("; ");
                                        sb.append(el.text().trim());
                                    }
                                }
                                genres = sb.toString();
                            } else if (label.startsWith("Type")) {
                                type = cells.get(1).text().trim();
                            } else if (label.startsWith("Status")) {
                                status = cells.get(1).text().trim();
                            } else if (label.startsWith("Description")) {
                                description = cells.get(1).text().trim();
                            }
                        }
                    }
                }
                if (thumbUrl != null) {
                    byte[] bytes = null;
                    try {
                        // The thumbnail URL is first rewritten by AppUtils.switchImageServer, then
                        // fetched with the same connect-then-protect sequence as the page.
                        urlConnection = (HttpURLConnection) AppUtils.getURLConnection(new URL(AppUtils.switchImageServer(MangaInfoActivity.this, thumbUrl)));
                        urlConnection.connect();
                        urlConnection = AppUtils.getProtectedConnection(urlConnection);
                        int statusCode = urlConnection.getResponseCode();
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            in = new BufferedInputStream(urlConnection.getInputStream());
                            // The image is read in 4000-byte chunks into a stream pre-sized to
                            // 102400 bytes (1024*100). The loop ends when read returns 0 or -1,
                            // and bytes is then replaced by the whole image.
                            bytes = new byte[4000];
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*100);
                            for (int n=in.read(bytes); n>0; n=in.read(bytes)) {
                                baos.write(bytes, 0, n);
                            }
                            bytes = baos.toByteArray();
                        }
                    } catch (MalformedURLException e) {
                        // Any failure discards partial data, so only a complete download is
                        // decoded.
                        bytes = null;
                    } catch (IOException e) {
                        bytes = null;
                    } catch (Exception e) {
                        bytes = null;
                    } finally {
                        if (urlConnection != null) urlConnection.disconnect();
                    }
                    if (bytes != null) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which
                        // halves the thumbnail's memory.
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                        // decodeByteArray returns null for data it cannot decode, leaving
                        // thumbnail null.
                        if (bm != null) {
                            thumbnail = bm;
                        }
                    }
                }
            }
            // The result is unused; onPostExecute reads the task's fields instead.
            return null;
        }
    }

    private void showData(Bitmap thumbBitmap, String names, String authors, String genre, String type,
                          String status, String description) {
        progressBar.setVisibility(View.GONE);
        dataView.setVisibility(View.VISIBLE);
        // The layout's image is kept when no thumbnail was decoded; the text views are set even to
        // null, which shows as empty text.
        if (thumbBitmap != null) thumbView.setImageBitmap(thumbBitmap);
        nameView.setText(names);
        authorView.setText(authors);
        genreView.setText(genre);
        typeView.setText(type);
        statusView.setText(status);
        descriptionView.setText(description);
    }
}
