/*
 * Downloads a latest-releases HTML page off the UI thread and turns its chapter table into
 * LatestReleaseData entries. Each entry also gets reading progress and a bookmark flag from
 * MangaDatabase, and the list goes to MainActivity's LatestFragment. doInBackground calls
 * fetchPage up to three times, then passes the page to parseLatestReleases. The result sits in the
 * releases field, which onPostExecute reads on the UI thread. The activity is held through a
 * WeakReference, and each UI call first checks that it still exists and is not finishing.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.activity.MainActivity;
import net.melvono.bplusmangareader.activity.MainActivity.LatestFragment;
import net.melvono.bplusmangareader.bean.LatestReleaseData;

public class LatestReleaseTask extends AsyncTask<URL,Integer,Long> {
	
	/** Attributes **/
	private WeakReference<Activity> activityRef;
	/**
	 * Written by doInBackground and read by onPostExecute. It stays null if fetching fails before
	 * parsing, and onPostExecute then replaces it with an empty list.
	 */
	private ArrayList<Parcelable> releases = null;
	
	public LatestReleaseTask(Activity activity){
		super();
		// A weak reference lets the activity be collected if it is destroyed while the request
		// runs, so every use must check get() for null.
		activityRef = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Returns the page body, or an empty string when the server answers with a status other than
	 * 200 or the host cannot be resolved. Any other failure is logged and rethrown, so
	 * doInBackground can retry on IOException.
	 */
	private String fetchPage(URL url) throws Exception
	{
		// Web connection variables
		URLConnection conn = null;
		HttpURLConnection protectedConnection = null;
		BufferedReader br = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			conn = AppUtils.getURLConnection(url);
			((HttpURLConnection)conn).setRequestMethod("GET");
			((HttpURLConnection)conn).connect();
			protectedConnection = AppUtils.getProtectedConnection((HttpURLConnection)conn);
			// Check the response code
			int responseCode = protectedConnection.getResponseCode();
			// A non-200 answer is not an exception, so the caller treats the empty string as a
			// successful fetch. No retry happens and parsing finds no rows.
			if(responseCode != HttpURLConnection.HTTP_OK)
			{
				LogUtil.e("B+ Manga Reader", "Error: " + responseCode + "\nMessage: " + protectedConnection.getResponseMessage() +
						"\nURL: " + url);
				if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()){
					AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
				}
				return "";
			}
			else
			{
				InputStream is = protectedConnection.getInputStream();
				br = new BufferedReader(new InputStreamReader(is));
				// Lines are joined without line breaks. A cancel between reads stops the loop, and
				// the part read so far is returned.
				String line = br.readLine();
				while(line != null && !isCancelled())
				{
					sb.append(line);
					line = br.readLine();
				}
				return sb.toString();
			}
		}
		catch(UnknownHostException uhe)
		{
			// Check if the user is connected
			if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()){
				// Check if the user is connected to the Internet
				if(AppUtils.isOnline(activityRef.get()))
				{
					// The user is connected to the Internet
					LogUtil.e("B+ Manga Reader", activityRef.get().getResources().getString(R.string.alert_msg_host_not_found, url.toExternalForm()));
					AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
				}
				else
				{
					// The user is not connected to the Internet
					AppUtils.showToast(activityRef.get(), R.string.alert_msg_no_internet_error);
				}
			}
			// An unresolved host is handled here rather than rethrown. Although
			// UnknownHostException is an IOException, it never reaches the retry loop in
			// doInBackground.
			return "";
		}
		catch(Exception ex)
		{
			LogUtil.e("B+ Manga Reader", ex.getMessage(), ex);
			throw ex;
		}
		finally
		{
			// The connection and the reader are released on every path, including the empty-string
			// returns and the rethrow.
			if(conn != null)
				((HttpURLConnection)conn).disconnect();
			if(br != null)
			{
				try
				{
					br.close();
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds one entry per chapter row that passes the language filter. It returns an empty list
	 * if the activity is gone, and after a parsing exception it returns the entries collected
	 * before it.
	 */
	private ArrayList<Parcelable> parseLatestReleases(String page){
		
		// Local variables
		ArrayList<Parcelable> ret = new ArrayList<Parcelable>();
		// Check the class attributes
		if(activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()){
			return ret;
		}
		// Database instance
		MangaDatabase mg = new MangaDatabase(activityRef.get());
		mg.open();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
		// An empty set, which is also the default when the preference is missing, means every
		// language is accepted.
		Set<String> selectedLanguages = prefs.getStringSet("setting_languages", new HashSet<String>());
		
		// Parse the releases list
		try
		{
			Document doc = Jsoup.parse(page);
			// tr:gt(0) skips the header row. Rows come in groups: a two-cell row names a series,
			// and the longer rows that follow are its chapters.
			Elements elements = doc.select("table.chapters_list tr:gt(0)");
			if(elements != null && elements.size() > 0){
				// Declared outside the loop so that a series header's values carry over to each
				// chapter row after it.
				String serie = null;
				String serieUrl = null;
				String batotoId = null;
				String serieImageUrl = null;
				for(Element e : elements){
					String volumeCode = null;
					String chapterCode = null;
					String chapterTitle = null;
					Elements td = e.select("td");
					if(td == null || td.size() <= 0){
						continue;
					}
					else{
						// Verify if it is the first row of a new different serie
						if(td.size() == 2){
							Elements img = td.get(0).select("img");
							if(img != null && img.size() > 0){
								// For a src such as "thumb?src=cover.jpg", the text after "src="
								// ("cover.jpg") becomes the series image URL. The text is only
								// taken when "src=" appears after the first character.
								String code = img.first().attr("src").trim();
								// Extract the part we are interested in
								int idx = code.indexOf("src=");
								if(idx > 0){
									code = code.substring(idx + ("src=").length());
									serieImageUrl = code;
								}
							}
							// a:eq(1) selects a link whose position among its siblings is 1. If
							// there is none, first() gives null, and the resulting exception ends
							// parsing through the outer catch.
							serie = td.get(1).select("a:eq(1)").first().text().trim();
							serieUrl = td.get(1).select("a:eq(1)").first().attr("href").trim();
							batotoId = AppUtils.getBatotoId(serieUrl);
						}
						// Extract useful information
						if(td.size() > 2){
							// The column positions depend on the number of cells in the row
							int index = (td.size() == 4) ? 0 : 1;
							// A four-cell row holds the chapter link in cell 0, language in 1,
							// scanlators in 2 and date in 3. Wider rows shift each of these one
							// cell to the right.
							Element chapterEl = td.get(index).select("a").first();
							// Obtain the chapter URL
							String chapterUrl = chapterEl.attr("href");
							// Obtain the text node containing the volume and chapter code and chapter title
							String data = null;
							// Only the link's first text node is read, so text inside child
							// elements of the link is ignored.
							if(chapterEl.textNodes().size() > 0){
								data = chapterEl.textNodes().get(0).text().trim();
							}
							if(data != null){
								// Example: "Vol.02 Ch.015: The Return" loses "vol." to give "02
								// Ch.015: The Return", and the space at index 2 yields volume
								// "02", leaving "Ch.015: The Return". The prefix tests lower-case
								// the text, so any capitalisation matches.
								if(data.toLowerCase().indexOf("vol.") == 0){
									data = data.substring("vol.".length()).trim();
									int idx = data.indexOf(' ');
									if(idx > 0){
										volumeCode = data.substring(0, idx);
										data = data.substring(idx + 1).trim();
									}
								}
								if(data.toLowerCase().indexOf("ch.") == 0){
									data = data.substring("ch.".length()).trim();
									// Continuing the example, "015: The Return" splits at the
									// colon into chapter "015" and title "The Return". Without a
									// colon the chapter code runs to the first space, or is the
									// whole text if there is no space.
									int idx = data.indexOf(':');
									if(idx > 0){
										chapterCode = data.substring(0, idx);
										chapterTitle = data.substring(idx + 1).trim();
									}
									else{
										idx = data.indexOf(' ');
										if(idx > 0){
											chapterCode = data.substring(0, idx);
										}
										else{
											chapterCode = data;
										}										
									}
								}
							}
							index = (td.size() == 4) ? 1 : 2;
							Elements div = td.get(index).select("div");
							// The language is the title attribute of the first div in the language
							// cell, and this is the value compared against the saved language
							// settings.
							String language = div.first().attr("title");
							String scanlators = td.get(td.size() == 4 ? 2 : 3).text().trim();
							String releaseDate = td.get(td.size() == 4 ? 3 : 4).text().trim();
							// Verify if the language was selected by the user in the settings
							if((selectedLanguages.size() == 0 || selectedLanguages.contains(language)) &&
								chapterUrl != null && chapterCode != null && serie != null){
								// Create a new data entry
								LatestReleaseData releaseData = new LatestReleaseData();
								// Rows are dropped if they lack a chapter code, a link or a
								// preceding series header, or if their language was not selected.
								releaseData.setSerie(serie);
								releaseData.setVolume(volumeCode);
								releaseData.setChapter(chapterCode);
								// Root-relative chapter links are made absolute by prefixing the
								// site host, while absolute links are kept as found.
								releaseData.setUrl(chapterUrl.startsWith("/") ? "https://bato.to" + chapterUrl : chapterUrl);
								releaseData.setChapterTitle(chapterTitle);
								releaseData.setReleaseDate(releaseDate);
								releaseData.setScanlator(scanlators);
								releaseData.setLanguage(language);
								releaseData.setSerieUrl(serieUrl);
								releaseData.setBatotoSerieId(batotoId);
								releaseData.setSerieImageUrl(serieImageUrl);
								// Obtain the progression stored in the database (if exists)
								Object[] progressions = mg.getChapterProgressions(chapterUrl);
								// The progress array is read as: index 0 progression, 1 last page,
								// 2 read flag, 3 page count. The lookup uses chapterUrl as found
								// in the page, before the host prefix is added.
								releaseData.setProgression((Float)progressions[0]);
								releaseData.setLastPage((Integer)progressions[1]);
								releaseData.setPageCount((Integer)progressions[3]);
								releaseData.setMarkedAsRead((Boolean)progressions[2]);
								releaseData.setSerieBookmarked(mg.isUrlSerieBookmarked(serieUrl));
								// Add the data to the list
								ret.add(releaseData);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Only the message is logged, and the partial list is still returned.
			LogUtil.e("B+ Manga Reader", e.getMessage());
		}
		finally{
			// The database opened above is closed on every path once parsing ends.
			mg.close();
		}
		
		return ret;
	
	}
	
	/**
	 * Override methods
	 */
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Only a MainActivity has a refresh indicator, so other activities get no progress
		// feedback.
		if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity){
			((MainActivity)activityRef.get()).showRefreshIndicator();
		}
		
	}
	
	@Override
	protected void onPostExecute(Long size) {
		
		// Ensures the fragment always receives a list, which is empty when fetching or parsing
		// failed.
		if(releases == null){
			releases = new ArrayList<Parcelable>();
		}
		
		if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()){
			if(activityRef.get() instanceof MainActivity){
				((MainActivity)activityRef.get()).openFragment(LatestFragment.class, releases);
				((MainActivity)activityRef.get()).hideRefreshIndicator();
			}
			// Asks any live activity, MainActivity or not, to rebuild its options menu once the
			// task ends.
			activityRef.get().invalidateOptionsMenu();
		}
		
		super.onPostExecute(size);
	}
	
	@Override
	protected void onCancelled() {
		
		// A cancelled task skips onPostExecute, so the indicator shown in onPreExecute has to be
		// hidden here.
		if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity){
			((MainActivity)activityRef.get()).hideRefreshIndicator();
		}
		
		super.onCancelled();
	}

	@Override
	protected Long doInBackground(URL... params) {
		// Local variables
		String page = "";
		
		try{
			// Local variables
			int attempts = 0;
			boolean success = false;
			
			// Makes up to three attempts, and only an IOException escaping fetchPage causes
			// another try. Example: two timeouts followed by a good response succeeds on the third
			// attempt, while a third timeout is rethrown to the catch below.
			while(attempts < 3 && !success && !isCancelled())
			{
				try
				{
					// Try to obtain the releases page
					page = fetchPage(params[0]);
					success = true;
				}
				catch(IOException ioe)
				{
					attempts++;
					if(attempts >= 3)
						throw ioe;
				}
			}
			
			// Verify if there is information
			if(!isCancelled()){
				// Also runs when page is empty, which yields an empty list.
				releases = parseLatestReleases(page);
			}
			
		}
		catch(IOException ioe){
			if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()){
				AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
			}
		}
		catch(Exception e){
			LogUtil.e("B+ Manga Reader", e.getMessage(), e);
			if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()){
				AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
			}
		}
		
		// The count only reaches onPostExecute, which uses the releases field directly instead.
		return (long) (releases == null ? 0 : releases.size());
	}
	
}
