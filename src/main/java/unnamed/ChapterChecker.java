/*
 * For each bookmark it fetches the series page and compares the page's chapter rows with the
 * stored last chapter. For each series with newer chapters it saves the newest chapter and
 * collects the result. It then adds the ids of those series to a preference set and raises one
 * notification. The check time is written on every run, whether or not anything was found.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.activity.MainActivity;
import net.melvono.bplusmangareader.bean.BookmarkSerieInfoData;

/**
 * Looks for chapters newer than each bookmark's last chapter on the series pages, marks the series
 * that have some in setting_series_new_chapter, stores their newest chapter and posts one
 * notification listing them.
 */
public class ChapterChecker {

	/**
	 * A fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	static final int NOTIFICATION_ID = 1;

	public static void checkChapters(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty set means no language filter is applied.
		Set<String> languages = prefs.getStringSet("setting_languages", new HashSet<String>());
		List<BookmarkSerieInfoData> updated = new ArrayList<>();
		MangaDatabase database = new MangaDatabase(context);
		database.open();
		try {
			// Array slots, as used here: 0 is the series name and the database key, 1 is the page
			// address, 2 is the series id, and 3 is the last known chapter address.
			for (String[] bookmark : database.getBookmarks()) {
				// Each bookmark is guarded on its own, so one failing page does not stop the rest.
				try {
					BookmarkSerieInfoData info = checkSerie(bookmark, fetchPage(bookmark[1]), languages);
					if (info != null) {
						// Storing the newest address moves the stop point, so the next check lists
						// only chapters newer than this one.
						database.setLastChapterBookmark(bookmark[0], info.getUrl());
						updated.add(info);
					}
				} catch (Exception e) {
					LogUtil.e("B+ Manga Reader", e.getMessage(), e);
				}
			}
		} finally {
			database.close();
		}

		if (!updated.isEmpty()) {
			// Copies the stored set, because a set returned by getStringSet must not be changed in
			// place.
			Set<String> series = new HashSet<>(prefs.getStringSet("setting_series_new_chapter", new HashSet<String>()));
			for (BookmarkSerieInfoData info : updated) {
				series.add(info.getBatotoId());
			}
			prefs.edit().putStringSet("setting_series_new_chapter", series).commit();
			notify(context, updated);
		}
		prefs.edit().putLong("last_check_update", System.currentTimeMillis()).commit();
	}

	/**
	 * Returns the series with the chapters listed above the bookmark's last chapter, the newest
	 * one's address in its url; null when there are none.
	 */
	private static BookmarkSerieInfoData checkSerie(String[] bookmark, String page, Set<String> languages) {
		BookmarkSerieInfoData info = new BookmarkSerieInfoData();
		List<BookmarkSerieInfoData.BookmarkSerieUpdate> updates = new ArrayList<>();
		// Rows are read from top to bottom, and the loop breaks at the stored last chapter, so
		// only rows listed above it count as new. When that chapter is never reached, every
		// matching row counts.
		for (Element row : Jsoup.parse(page).select("table.chapters_list tr.row")) {
			String language = null;
			// When a row has several lang_ classes the last one wins. A row without one has a null
			// language, which passes only when no filter is set.
			for (String name : row.classNames()) {
				if (name.startsWith("lang_")) {
					language = name.substring("lang_".length());
				}
			}
			Element link = row.select("td:eq(0) a").first();
			if (link == null || !(languages.isEmpty() || languages.contains(language))) {
				continue;
			}
			String url = link.attr("href").startsWith("/") ? "https://bato.to" + link.attr("href") : link.attr("href");
			if (url.equals(bookmark[3])) {
				break;
			}
			// The first row kept is the topmost one, and its address becomes the series' newest
			// chapter.
			if (updates.isEmpty()) {
				info.setUrl(url);
			}
			// Records the link text as the chapter, the language, and the third cell as the group.
			updates.add(info.new BookmarkSerieUpdate(link.text().trim(), language, row.select("td:eq(2)").text().trim()));
		}
		if (updates.isEmpty()) {
			return null;
		}
		info.setSerie(bookmark[0]);
		info.setBatotoId(bookmark[2]);
		info.setDate(new Date());
		info.setOnline(true);
		info.setNewChapters(true);
		info.setBookmarkSerieUpdates(updates);
		return info;
	}

	private static String fetchPage(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) AppUtils.getURLConnection(new URL(url));
		conn.connect();
		conn = AppUtils.getProtectedConnection(conn);
		try {
			// Any answer other than 200 throws, which the caller logs before going on to the next
			// bookmark.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new AppException("Error: " + conn.getResponseCode() + "\nURL: " + url);
			}
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Lines are joined without separators, which is enough for parsing the HTML.
				page.append(line);
			}
			reader.close();
			return page.toString();
		} finally {
			conn.disconnect();
		}
	}

	private static void notify(Context context, List<BookmarkSerieInfoData> updated) {
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		int count = 0;
		for (BookmarkSerieInfoData info : updated) {
			for (BookmarkSerieInfoData.BookmarkSerieUpdate update : info.getBookmarkSerieUpdates()) {
				// Adds one line per new chapter across all series, and the count shown in the
				// summary is the total of these lines.
				style.addLine(info.getSerie() + " " + update.getChapter() + " (" + update.getLanguage() + ", " + update.getGroup() + ")");
				count++;
			}
		}
		// Tapping the notification opens MainActivity, and auto-cancel removes the notification.
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getText(R.string.label_new_chapters))
				.setContentText(count + " " + context.getText(R.string.label_new_chapters))
				.setStyle(style)
				.setContentIntent(intent)
				.setAutoCancel(true);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
	}
}
