/*
 * Shows the latest chapter releases in an endless list. A trailing loading row triggers a
 * background fetch of the next listing page each time it is displayed. The adapter begins with the
 * releases it is given; the fetch task downloads the page, parses its chapter table with jsoup,
 * and adds progression and bookmark data from the local database. On the UI thread the task then
 * appends the new releases, decides whether the loading row stays, and clears the pending view so
 * the next display of the loading row can start another fetch. Each release row shows the title,
 * date, language flag, scanlator, read progress and an optional cached series cover.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.LatestReleaseData;

public class LatestReleaseAdapter extends BaseAdapter {
    private final List<LatestReleaseData> releases;
    private final Activity activity;
    private final java.text.DateFormat dateFormat;
    private final java.text.DateFormat timeFormat;
    private final View.OnClickListener clickListener;

    /**
     * The loading row currently on screen; while it is non-null a fetch is in flight and getView
     * will not start another.
     */
    private View pendingView = null;
    /**
     * When true, getCount adds one extra position after the releases for the loading row.
     */
    private AtomicBoolean hasMore = new AtomicBoolean(false);
    private RotateAnimation spinAnimation = null;
    /**
     * Last page requested. It is -1 when the adapter starts empty, which keeps the loading row
     * from ever starting a fetch. It is 1 otherwise, so the first fetch asks for page 2.
     */
    private int pageNumber = -1;

    public LatestReleaseAdapter(Activity activity, List<Parcelable> releases) {
        this.activity = activity;
        this.releases = new ArrayList();
        for (Parcelable parcelable : releases) {
            this.releases.add((LatestReleaseData) parcelable);
        }
        this.dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        this.clickListener = new SerieClickListener(activity);

        if (releases.size() > 0) {
            this.pageNumber = 1;
        }
        // An empty starting list therefore shows no loading row at all.
        this.hasMore = new AtomicBoolean(releases.size() > 0);

        // initialing the endless loading icon animation
        this.spinAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        this.spinAnimation.setDuration(600);
        this.spinAnimation.setRepeatMode(RotateAnimation.RESTART);
        this.spinAnimation.setRepeatCount(RotateAnimation.INFINITE);
    }

    @Override
    public int getCount() {
        // once reaching chapter limit from server, search is completed
        return hasMore.get() ? this.releases.size() + 1 : this.releases.size();
    }

    @Override
    public Object getItem(int position) {
        // The extra loading-row position has no data, so it yields null here and -1 as its id
        // below.
        return position >= this.releases.size() ? null : this.releases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position >= this.releases.size() ? -1 : this.releases.get(position).hashCode();
    }

    /**
     * Clearing pendingView lets the next display of the loading row inflate a fresh one and launch
     * the next page's fetch.
     */
    public void onDataReady() {
        this.pendingView = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row gets the ignore type, so the ListView never recycles it into a release
        // row or hands a release row back for it.
        return (position == this.releases.size()) ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // One more type than the base adapter reports, to account for the loading row.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The loading row cannot be clicked or selected; only real release positions are enabled.
        return position < this.releases.size() && super.isEnabled(position);
    }

    // refreshes the list only when the state changes
    private void setHasMore(boolean hasMore) {
        // Calling notifyDataSetChanged only on an actual change avoids needless relayouts, since
        // onPostExecute may set the same value twice.
        boolean unchanged = hasMore == this.hasMore.get();
        this.hasMore.set(hasMore);
        if (!unchanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inflates the loading row and starts its spinner right away, so it is animating when first
     * shown.
     */
    protected View getPendingView(ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_search_serie_endless_row, parent, false);
        startPendingAnimation(root);
        return root;
    }

    private void startPendingAnimation(View view) {
        if (view != null) {
            // for the endless view start the animation
            view.findViewById(R.id.endlessIcon).startAnimation(this.spinAnimation);
        }
    }

    /**
     * Shows a toast only while the activity is alive. The false return value becomes the new
     * hasMore, which stops further loading after an error.
     */
    protected boolean onException(View pendingView, Exception e) {
        if (this.activity != null && !this.activity.isFinishing()) {
            // display error message
            AppUtils.showToast(this.activity, R.string.toast_msg_data_problem);
        }
        return false;
    }

    List<LatestReleaseData> getReleases() {
        return this.releases;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //= endless view =
        if ((position == this.releases.size()) && hasMore.get() && (pageNumber > 0)) {
            // Only one fetch runs per loading row: while pendingView exists, repeated binds just
            // reuse it.
            if (pendingView == null) {
                this.pendingView = getPendingView(parent);

                // get search data from internet
                ChapterListLoader task = new ChapterListLoader(this.activity, this);
                // pageNumber is pre-incremented, so starting from 1 the first request is for page
                // 2, then 3, and so on.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"https://bato.to/?" + String.format("p=%1$s", ++this.pageNumber)});
            }
            // The same pending view is returned each time, keeping the spinner running across
            // rebinds.
            convertView = this.pendingView;
        } else {
            LayoutInflater inflater = activity.getLayoutInflater();

            final ChapterViewHolder holder;

            // Release rows are built once and rebound through the holder; the cover's empty tag
            // and the extra-image listener are set up only at this point.
            if (convertView == null) {

                // optimize the creation of each row in search list with 'viewHolder' pattern
                convertView = inflater.inflate(R.layout.listview_latest_release_row, parent, false);
                holder = new ChapterViewHolder();
                holder.chapterRow = convertView.findViewById(R.id.chapterRow);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.serieCoverImage);
                holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
                holder.dateText = (TextView) convertView.findViewById(R.id.publishedDateText);
                holder.languageImage = (ImageView) convertView.findViewById(R.id.chapterlanguageImage);
                holder.scanlatorText = (TextView) convertView.findViewById(R.id.scanlatorText);
                holder.progressionBar = (TextView) convertView.findViewById(R.id.chapterProgression);
                holder.extraImage = (ImageView) convertView.findViewById(R.id.showExtraImage);
                holder.bookmarkImage = (ImageView) convertView.findViewById(R.id.showBookmark);
                holder.progressionText = (TextView) convertView.findViewById(R.id.chapterProgressionText);

                // remember tag & add listener (for optimization)
                holder.coverImage.setTag("");
                holder.extraImage.setOnClickListener(this.clickListener);
                convertView.setTag(holder);
            } else {

                // get back holder attached to view
                holder = (ChapterViewHolder) convertView.getTag();
            }

            final LatestReleaseData data = this.releases.get(position);
            // The data object is stored on the extra image so the shared click listener can tell
            // which release was tapped.
            holder.extraImage.setTag(data);

            // A null volume is omitted, e.g. series "X", volume "2", chapter "5" gives "X v2 c5",
            // while a null volume gives "X c5"; the text is parsed as HTML before display.
            String text = new StringBuilder().append(data.getSerie()).append(data.getVolume() == null ? "" : " v" + data.getVolume()).append(" c").append(data.getChapter()).toString();
            holder.titleText.setText(Html.fromHtml(text));

            // display bookmark icon if needed
            holder.bookmarkImage.setVisibility(data.isSerieBookmarked() ? View.VISIBLE : View.GONE);

            // check for chapters update
            if (data.isSerieBookmarked() && (this.activity != null) && !this.activity.isFinishing()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
                boolean isNewChapter = false;
                // Holds the ids of series with unseen chapters; a missing set means none.
                Set<String> list = prefs.getStringSet("setting_series_new_chapter", null);

                if ((list != null) && list.contains(data.getBatotoSerieId())) {
                    isNewChapter = true;
                }

                // Only bookmarked rows change the icon here; for other rows the icon is hidden
                // anyway by the visibility set above.
                holder.bookmarkImage.setImageResource(isNewChapter ? R.drawable.ic_new_update : R.drawable.ic_bookmark);
            }
            // display release date/delay
            if (data.getReleaseDate() != null) {
                // cleaning partially date/time
                Calendar cal = Calendar.getInstance();
                // A date at exactly 00:00:00.000 is treated as having no time part and is shown as
                // date only; any other time also shows the formatted time.
                cal.setTime(data.getReleaseDate());
                // only date
                if ((cal.get(Calendar.HOUR_OF_DAY) == 0) && (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0) && (cal.get(Calendar.MILLISECOND) == 0)) {
                    holder.dateText.setText(this.dateFormat.format(data.getReleaseDate()));
                } else {
                    holder.dateText.setText(this.dateFormat.format(data.getReleaseDate()) + " " + this.timeFormat.format(data.getReleaseDate()));
                }
            } else {
                holder.dateText.setText("");
            }

            // displaying flag using resources for potential languages declared by Batoto
            int resId = data.getLanguage() != null ? this.activity.getResources().getIdentifier("flag_" + data.getLanguage().toLowerCase(), "drawable", this.activity.getPackageName()) : 0;
            // getIdentifier returns 0 when no flag drawable named "flag_" plus the lower-cased
            // language exists, and then the flag is hidden rather than left stale.
            if (resId != 0) {
                holder.languageImage.setVisibility(View.VISIBLE);
                holder.languageImage.setImageResource(resId);
            } else {
                holder.languageImage.setVisibility(View.GONE);
            }
            holder.scanlatorText.setText(data.getScanlator() == null ? "" : data.getScanlator());

            // highlight cell based on selection
            if (data.isSelected()) {
                // Selection wins over read state: selected rows get translucent blue, read rows
                // translucent green, and all others are cleared for recycling.
                holder.chapterRow.setBackgroundColor(0x400000FF);
            } else if (data.isMarkedAsRead()) {
                holder.chapterRow.setBackgroundColor(0x4000FF00);
            } else {
                holder.chapterRow.setBackgroundColor(Color.TRANSPARENT);
            }

            // progression part
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.progressionBar.getLayoutParams();
            // The weight sizes the bar inside its LinearLayout: a read chapter shows no bar,
            // otherwise the bar grows with the progression fraction.
            layoutParams.weight = data.isMarkedAsRead() ? 0f : data.getProgression();
            holder.progressionBar.setLayoutParams(layoutParams);
            // Colour bands: below 0.3 red, below 0.7 orange, otherwise green, e.g. 0.5 gives
            // orange.
            holder.progressionBar.setBackgroundColor(data.getProgression() < 0.3f ? 0x40FF0000 : data.getProgression() < 0.7f ? 0x40FF8C00 : 0x4000FF00);
            if (data.isMarkedAsRead()) {
                holder.progressionText.setVisibility(View.GONE);
            } else {
                holder.progressionText.setVisibility(View.VISIBLE);
                // No page counter is shown for untouched chapters; otherwise it reads like
                // "12/40".
                holder.progressionText.setText(data.getProgression() == 0 ? "" : data.getLastPage() + "/" + data.getPageCount());
                int color = data.getProgression() < 0.3f ? 0xFFFF0000 : data.getProgression() < 0.7f ? 0xFFFF8C00 : 0xFF448844;
                holder.progressionText.setTextColor(color);
            }

            // search for previously downloaded cover
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);

            // check configuration for display cover
            if (prefs.getBoolean("preference_show_serie_cover", true)) {
                holder.coverImage.setVisibility(View.VISIBLE);

                // The tag holds the series id whose cover is displayed, so a recycled row showing
                // the same series skips decoding the file again. A null id never matches and
                // always falls through.
                if (!holder.coverImage.getTag().equals(data.getBatotoSerieId())) {
                    // Cover size in dp: 48x64 when small covers are enabled, otherwise 96x128.
                    int width = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("preference_show_small_cover", false) ? 48 : 96;
                    int height = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("preference_show_small_cover", false) ? 64 : 128;

                    // Clearing the image and tag first means a row whose cover cannot be shown
                    // keeps neither the old picture nor the old id.
                    holder.coverImage.setImageDrawable(null);
                    holder.coverImage.setTag("");

                    // check if serie cover has been already downloaded
                    if ((data.getBatotoSerieId() != null) && (data.getBatotoSerieId().length() > 0)) {
                        File file = new File(this.activity.getCacheDir(), "cover_" + data.getBatotoSerieId());
                        // When no cached file exists, a download is requested and the tag stays
                        // empty. A later bind of this row therefore looks for the file again and
                        // shows it once present.
                        if (!file.exists()) {
                            AppUtils.downloadSerieCover(this.activity, data.getBatotoSerieId(), data.getSerieImageUrl(), "DCL");
                            // adjust size to fit with image
                            holder.coverImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            holder.coverImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else {
                            // Tagging only after the file is found is what lets the check above
                            // skip work on the next bind.
                            holder.coverImage.setTag(data.getBatotoSerieId());
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // default is 'ARGB_8888'
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap cbm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            // need to manage image size since BitmapFactory.Options.inDensity/inTargetDensity approach is complicated
                            Drawable background = new BitmapDrawable(this.activity.getResources(), cbm);
                            // Converts dp to pixels for the screen density, e.g. 96 dp at density
                            // 2.0 gives 192 px.
                            int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, this.activity.getResources().getDisplayMetrics());
                            holder.coverImage.getLayoutParams().width = imageSize;
                            imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.activity.getResources().getDisplayMetrics());
                            holder.coverImage.getLayoutParams().height = imageSize;

                            holder.coverImage.setImageDrawable(background);
                        }
                    }
                }
            } else {
                holder.coverImage.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class ChapterViewHolder {
        View chapterRow;
        ImageView coverImage;
        TextView titleText;
        TextView dateText;
        ImageView languageImage;
        TextView scanlatorText;
        TextView progressionText;
        TextView progressionBar;
        ImageView extraImage;
        ImageView bookmarkImage;

        private ChapterViewHolder() {}
    }

    /**
     * Carries a string resource id for a user-facing message; fetch failures are wrapped in it.
     */
    static class FetchException extends Exception {
        private int errorMessageId = 0;

        private FetchException(int errorMessageId) {
            this.errorMessageId = errorMessageId;
        }
    }

    /**
     * Runs off the UI thread and collects parsed releases in its own list. Only onPostExecute, on
     * the UI thread, touches the adapter's list, so the two lists are never shared across threads.
     */
    static class ChapterListLoader extends AsyncTask<String, Void, Exception> {
        private final ArrayList<LatestReleaseData> releases = new ArrayList();
        private LatestReleaseAdapter adapter;
        private Activity activity;
        /**
         * True when parsing added at least one release; onPostExecute uses it to decide whether
         * the loading row stays.
         */
        private boolean hasNewChapters;

        private ChapterListLoader(Activity activity, LatestReleaseAdapter adapter) {
            this.adapter = adapter;
            this.activity = activity;
        }

        /**
         * Returns the whole response body as one string with line breaks dropped, stopping early
         * if the task is cancelled. The connection is always disconnected and the reader closed,
         * whatever the outcome.
         */
        private String fetchChapterPage(URL url) throws Exception {
            HttpURLConnection urlConnection = null;
            BufferedReader bufferedReader = null;
            StringBuilder page;

            try {
                page = new StringBuilder();
                // new connection
                urlConnection = (HttpURLConnection) AppUtils.getURLConnection(url);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                urlConnection = AppUtils.getProtectedConnection(urlConnection);

                // The response code is read from the connection returned by
                // getProtectedConnection, which may be a different object from the one opened
                // above.
                int responseCode = urlConnection.getResponseCode();
                // handling for error messages
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    LogUtil.e("B+ Manga Reader", "Error: " + responseCode + "\nMessage: " + urlConnection.getResponseMessage() + "\nURL: " + url);
                    // A non-200 status becomes a FetchException, which is not an IOException, so
                    // doInBackground does not retry it.
                    throw new FetchException(R.string.toast_msg_data_problem);
                }

                InputStream in = urlConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(in));

                String line;
                // Checking isCancelled per line lets a cancelled task stop reading without
                // draining the stream.
                while (((line = bufferedReader.readLine()) != null) && !isCancelled()) {
                    page.append(line);
                }
            } catch (UnknownHostException e) {
                // An unknown host is an IOException subtype, but wrapping it here turns it into a
                // non-retried failure.
                throw new FetchException(R.string.toast_msg_data_problem);
            } catch (Exception e) {
                LogUtil.e("B+ Manga Reader", e.getMessage(), e);
                // Other errors, including ordinary IOExceptions, are logged and rethrown
                // unchanged, so the caller's retry loop still sees them.
                throw e;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
            return page.toString();
        }

        /**
         * Returns whether any release was added. Each row is parsed positionally, and results
         * accumulate in the task's list. Nothing is parsed if the activity is gone.
         */
        private boolean parseChapterList(String page) {
            boolean hasNewChapters = false;
            if ((this.activity != null) && !this.activity.isFinishing()) {
                // search chapters from local DB
                MangaDatabase database = new MangaDatabase(this.activity);
                database.open();
                // search languages filter which is already made in 'Settings'
                Set<String> languages = PreferenceManager.getDefaultSharedPreferences(this.activity).getStringSet("setting_languages", new HashSet<String>());

                try {
                    // parsing resource with jsoup, skipping first header row
                    Elements rows = Jsoup.parse(page).select("table.chapters_list tr:gt(0)");
                    // Any exception in the loop is caught below, so releases added before a
                    // malformed row are kept.
                    if ((rows != null) && (rows.size() > 0)) {
                        // serie info comes from its own row and applies to the following chapter rows
                        String serieTitle = null;
                        String mangaSerieLink = null;
                        String batotoSerieId = null;
                        String imageSerieLink = null;
                        // Rows with exactly two cells carry series data; rows with more than two
                        // cells are chapters.
                        for (Element tr : rows) {
                            // =========================================================================
                            // chapter info columns
                            String volume = null;
                            String chapter = null;
                            String title = null;
                            // =========================================================================

                            Elements tds = tr.select("td");
                            if ((tds != null) && (tds.size() > 0)) {
                                // =============================================================
                                // sub-element for serie name/link
                                if (tds.size() == 2) {
                                    // get image serie link
                                    Elements images = tds.get(0).select("img");
                                    if ((images != null) && (images.size() > 0)) {
                                        // trim image link
                                        String linkImage = images.first().attr("src").trim();
                                        // Only a "src=" found after the start counts, e.g.
                                        // "...?src=abc.jpg" keeps "abc.jpg"; otherwise the
                                        // previous series image link is kept.
                                        int position = linkImage.indexOf("src=");
                                        if (position > 0) {
                                            position += "src=".length();
                                            // keep only the part after 'src='
                                            imageSerieLink = linkImage.substring(position);
                                        }
                                    }

                                    // series
                                    serieTitle = tds.get(1).select("a:eq(1)").first().text().trim();
                                    mangaSerieLink = tds.get(1).select("a:eq(1)").first().attr("href").trim();
                                    // The id is derived from the series link and serves as the key
                                    // for covers and the new-chapter preference.
                                    batotoSerieId = AppUtils.getBatotoId(mangaSerieLink);
                                }
                                // =============================================================

                                // =============================================================
                                // sub-element for chapter number/name
                                if (tds.size() > 2) {
                                    // Chapter rows come in two layouts: with four cells the
                                    // columns start at 0 (link, language, scanlator, date); with
                                    // five or more, each column is shifted right by one.
                                    Element link = tds.get(tds.size() == 4 ? 0 : 1).select("a").first();
                                    String chapterLink = link.attr("href");
                                    // Only the first text node of the link is used, so nested
                                    // markup after it is ignored.
                                    String name = link.textNodes().size() > 0 ? link.textNodes().get(0).text().trim() : null;

                                    if (name != null) {
                                        // chapter naming = Vol.000 Ch.000: Title
                                        if (name.toLowerCase().indexOf("vol.") == 0) {
                                            // E.g. "Vol.3 Ch.12: Title" first becomes volume "3"
                                            // and remainder "Ch.12: Title".
                                            name = name.substring("vol.".length()).trim();
                                            int position = name.indexOf(' ');
                                            if (position > 0) {
                                                volume = name.substring(0, position);
                                                name = name.substring(position + 1).trim();
                                            }
                                        }
                                        // Here "Ch.12: Title" gives chapter "12" and title
                                        // "Title", "Ch.12 Extra" gives chapter "12", and "Ch.12"
                                        // alone gives "12". Names without a "ch." prefix leave
                                        // chapter null and are skipped below.
                                        if (name.toLowerCase().indexOf("ch.") == 0) {
                                            String rest = name.substring("ch.".length()).trim();
                                            int position = rest.indexOf(':');
                                            if (position > 0) {
                                                chapter = rest.substring(0, position);
                                                title = rest.substring(position + 1).trim();
                                            } else {
                                                position = rest.indexOf(' ');
                                                if (position > 0) {
                                                    chapter = rest.substring(0, position);
                                                } else {
                                                    chapter = rest;
                                                }
                                            }
                                        }
                                    }

                                    // =============================================================
                                    // sub-element for language (flag)
                                    String language = tds.get(tds.size() == 4 ? 1 : 2).select("div").first().attr("title");
                                    // =============================================================

                                    // =============================================================
                                    // sub-element for scanlator
                                    String scanlator = tds.get(tds.size() == 4 ? 2 : 3).text().trim();
                                    // =============================================================

                                    // =============================================================
                                    // sub-element for published date
                                    String published = tds.get(tds.size() == 4 ? 3 : 4).text().trim();
                                    // =============================================================

                                    if ((languages.size() == 0 || languages.contains(language)) && chapterLink != null && chapter != null && serieTitle != null) {
                                        // Reached only when the language filter is empty or
                                        // matches, and chapter, link and series title are known.
                                        LatestReleaseData data = new LatestReleaseData();
                                        data.setSerie(serieTitle);
                                        data.setVolume(volume);
                                        data.setChapter(chapter);
                                        data.setUrl(chapterLink);
                                        data.setChapterTitle(title);
                                        data.setReleaseDate(published);
                                        data.setScanlator(scanlator);
                                        data.setLanguage(language);
                                        data.setSerieUrl(mangaSerieLink);
                                        data.setBatotoSerieId(batotoSerieId);
                                        data.setSerieImageUrl(imageSerieLink);

                                        // check also progression/last page/read
                                        Object[] infos = database.getChapterProgressions(chapterLink);
                                        // Index order as used here: 0 progression, 1 last page, 2
                                        // read flag, 3 page count.
                                        data.setProgression((Float) infos[0]);
                                        data.setLastPage((Integer) infos[1]);
                                        data.setPageCount((Integer) infos[3]);
                                        data.setMarkedAsRead((Boolean) infos[2]);

                                        // check if selected chapter is part of an already bookmarked serie
                                        data.setSerieBookmarked(database.isUrlSerieBookmarked(mangaSerieLink));

                                        // The collected list is only appended to the adapter in
                                        // onPostExecute.
                                        this.releases.add(data);
                                        hasNewChapters = true;
                                    }
                                }
                                // =============================================================
                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are logged and swallowed, so the task still reports success
                    // with whatever was collected.
                    LogUtil.e("B+ Manga Reader", e.getMessage());
                } finally {
                    // The database is closed whether parsing succeeds or fails.
                    database.close();
                }
            }
            // A page that parses without error but adds no rows returns false, which ends the
            // endless loading.
            return hasNewChapters;
        }

        @Override
        protected Exception doInBackground(String... params) {
            // Failures are returned instead of thrown so onPostExecute can handle them on the UI
            // thread.
            Exception e = null;
            try {
                String page = "";

                // up to 3 attempts on network errors
                int count = 0;
                boolean valid = false;
                // Each IOException is retried, up to three attempts in total. Cancellation ends
                // the loop with an empty page, which parses to nothing.
                while ((count < 3) && !valid && !isCancelled()) {
                    try {
                        page = fetchChapterPage(new URL(params[0]));
                        valid = true;
                    } catch (IOException ex) {
                        // The third IOException escapes to the outer catch and becomes the task
                        // result.
                        if (++count >= 3) {
                            throw ex;
                        }
                    }
                }
                // An empty page, left after cancellation, makes this return false.
                this.hasNewChapters = parseChapterList(page);
            } catch (Exception ex) {
                e = ex;
            }
            return e;
        }

        @Override
        protected void onPostExecute(Exception e) {
            // Forcing true first means the following call notifies the list only if the final
            // value differs from true.
            this.adapter.setHasMore(true);
            if (e == null) {
                // Appending happens on the UI thread, before the notify in onDataReady.
                this.adapter.getReleases().addAll(this.releases);
                // disabling loading view if no new chapters has been found
                this.adapter.setHasMore(this.hasNewChapters);
            } else {
                // avoid continuing endless search on error case
                this.adapter.setHasMore(this.adapter.onException(this.adapter.pendingView, e));
            }
            // Always called, success or error, so the pending view is released and the list
            // refreshes.
            this.adapter.onDataReady();
        }
    }
}
