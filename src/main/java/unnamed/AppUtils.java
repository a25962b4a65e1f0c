package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.melvono.bplusmangareader.service.DownloadCoverSerieService;

/**
 * Shared helpers for the site's connections, addresses, dates, toasts and the cover and backup
 * files.
 */
public class AppUtils {

	/**
	 * Milliseconds. It applies to the connect and to each read separately.
	 */
	private static final int TIMEOUT = 15000;

	public static URLConnection getURLConnection(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) B+ Manga Reader");
		return conn;
	}

	/**
	 * Returns the connection to read the answer from; the site answers plainly, so that is the
	 * connection given.
	 */
	public static HttpURLConnection getProtectedConnection(HttpURLConnection connection) throws Exception {
		return connection;
	}

	/**
	 * Puts the image host chosen in setting_switch_server in place of the URL's host; the default
	 * choice "0" leaves the URL as it is.
	 */
	public static String switchImageServer(Context context, String url) {
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString("setting_switch_server", "0");
		// A null url is returned as is. An empty server setting also leaves the URL unchanged.
		if (url == null || "0".equals(server) || server.length() == 0) {
			return url;
		}
		try {
			URL source = new URL(url);
			// Keeps the protocol, the port (-1, the default, when the URL names none) and the path
			// with its query. Only the host changes, and a #fragment is dropped.
			return new URL(source.getProtocol(), server, source.getPort(), source.getFile()).toExternalForm();
		} catch (IOException e) {
			return url;
		}
	}

	public static void showToast(final Context context, final int resId) {
		if (context == null) {
			return;
		}
		// Posted to the main looper so callers on worker threads can show a toast.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service, or no active network, counts as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The series id is the run of digits after the last "-r" of the address, so
	 * ".../some-title-r1234" gives "1234"; null when there is none.
	 */
	public static String getBatotoId(String url) {
		if (url == null) {
			return null;
		}
		// Only the last "-r" counts. If no digits follow it, the result is null even when an
		// earlier "-r" had digits.
		int index = url.lastIndexOf("-r");
		if (index < 0) {
			return null;
		}
		int start = index + 2;
		int end = start;
		while (end < url.length() && Character.isDigit(url.charAt(end))) {
			end++;
		}
		return end > start ? url.substring(start, end) : null;
	}

	/**
	 * Parses a release date such as "05 March 2014 - 03:12 PM"; null for anything else.
	 */
	public static Date getDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Locale.ENGLISH makes month names and AM/PM parse whatever the device language. A new
			// format is made on each call because SimpleDateFormat isn't thread-safe.
			return new SimpleDateFormat("dd MMMM yyyy - hh:mm a", Locale.ENGLISH).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public static void downloadSerieCover(Activity activity, String id, String sender) {
		downloadSerieCover(activity, id, null, sender);
	}

	/**
	 * Starts DownloadCoverSerieService for the series; it broadcasts the sender action once the
	 * cover is saved as cover_<id> in the cache.
	 */
	public static void downloadSerieCover(Activity activity, String id, String url, String sender) {
		Intent intent = new Intent(activity, DownloadCoverSerieService.class);
		intent.putExtra("id", id);
		intent.putExtra("url", url);
		intent.putExtra("sender", sender);
		activity.startService(intent);
	}

	public static String getBackupFolder(Context context) {
		String folder = new File(Environment.getExternalStorageDirectory(), "BplusMangaReader").getAbsolutePath();
		// A folder set in setting_backup_folder replaces the default folder on external storage.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("setting_backup_folder", folder);
	}

	/**
	 * Turns a chapter address "https://bato.to/reader#<id>_<page>" into the page's reader address
	 * "https://bato.to/areader?id=<id>&p=<page>", page 1 when the address names none.
	 */
	public static String getReaderUrl(String url) {
		// Without a '#', indexOf gives -1 and the whole url becomes the id. Example:
		// ".../reader#abc_3" gives id=abc&p=3. A code that starts with '_' keeps page 1.
		String code = url.substring(url.indexOf('#') + 1);
		String page = "1";
		int index = code.lastIndexOf('_');
		if (index > 0) {
			page = code.substring(index + 1);
			code = code.substring(0, index);
		}
		return "https://bato.to/areader?id=" + code + "&p=" + page;
	}
}
