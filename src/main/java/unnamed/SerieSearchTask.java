/*
 * Runs a series search off the UI thread. doInBackground fetches the results page with up to three
 * tries, and parseSerieList turns each table row into a SerieInfoData with a bookmark flag from
 * MangaDatabase. onPostExecute then opens MainActivity's SearchResultsFragment with the results
 * and the search URL. The results list and searchUrl are fields filled in the background and read
 * on the UI thread. The count handed to onPostExecute is -1 on error, 0 when there are no matches,
 * and positive otherwise.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.activity.MainActivity;
import net.melvono.bplusmangareader.activity.MainActivity.SearchResultsFragment;
import net.melvono.bplusmangareader.bean.SerieInfoData;

public class SerieSearchTask extends AsyncTask<URL,Integer,Integer> {
	
	/** Attributes **/
	private String searchUrl;
	/**
	 * Final and only appended to, so it holds the rows of this task's single run.
	 */
	private final ArrayList<Parcelable> results = new ArrayList<Parcelable>();
	private WeakReference<Activity> activityRef;
	
	public SerieSearchTask(Activity activity){
		super();
		activityRef = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Returns the page text. A non-200 status or an unresolved host gives an empty string without
	 * throwing, while other exceptions are logged and rethrown so doInBackground can retry
	 * IOExceptions.
	 */
	private String fetchPage(URL url) throws Exception
	{
		// Web connection variables
		HttpURLConnection conn = null;
		BufferedReader br = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			conn = (HttpURLConnection) AppUtils.getURLConnection(url);
			conn.setRequestMethod("GET");
			conn.connect();
			// conn now holds the connection returned by getProtectedConnection, and that
			// connection is the one read from and disconnected in finally.
			conn = AppUtils.getProtectedConnection(conn);
			// Check the response code
			int responseCode = conn.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				InputStream is = conn.getInputStream();
				br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				// Read the page content
				while(line != null && !isCancelled())
				{
					sb.append(line);
					line = br.readLine();
				}
			}
			else
			{
				LogUtil.e("B+ Manga Reader", "Error: " + responseCode + "\nMessage: " + conn.getResponseMessage() + "\nURL: " + url);
				if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()){
					AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
				}
			}
			// Shared by both branches. After a non-200 status nothing has been appended, so the
			// result is empty.
			return sb.toString();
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
			return "";
		}
		catch(Exception ex)
		{
			LogUtil.e("B+ Manga Reader", ex.getMessage(), ex);
			throw ex;				
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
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
	 * Fills the results field instead of returning a list, and does nothing if the activity is
	 * gone. An exception is rethrown after logging, so doInBackground reports -1 even if some rows
	 * were already added.
	 */
	private void parseSerieList(String page){
		
		// Check the class attributes
		if(activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()){
			return;
		}
		// Database instance
		MangaDatabase mg = new MangaDatabase(activityRef.get());
		mg.open();
		// This pattern matches dates shaped like "05 March 2014 - 03:12 PM", with the site's
		// English month names.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy - hh:mm a", Locale.ENGLISH);
		DateFormat df = android.text.format.DateFormat.getDateFormat(activityRef.get());
		
		// Parse the serie list
		try
		{
			Document doc = Jsoup.parse(page);
			Elements elements = doc.select("table.chapters_list tr:gt(0)");
			if(elements != null){
				for(Element e : elements){
					String serie = null;
					String serieUrl = null;
					String serieBatotoId = null;
					Elements td = e.select("td");
					// A result row needs at least six cells: series links, authors, rating, views,
					// follows and last update.
					if(td == null || td.size() < 6){
						continue;
					}
					else{
						// Retrieve the data from the columns
						Elements links = td.get(0).select("a");
						// Only a cell with exactly two links yields a name and a URL, with the
						// second link taken as the series. Otherwise these stay null, but the row
						// is still added.
						if(links != null && links.size() == 2){
							serieUrl = links.get(1).attr("href");			// Obtain the URL of the serie
							serie = links.get(1).text().trim();				// Obtain the name of the serie from the text of the link
							serieBatotoId = AppUtils.getBatotoId(serieUrl);
						}
						Elements img = td.get(0).select("img[src$=book_open.png]");
						// A series counts as completed when its first cell lacks the book_open.png
						// icon, and as mature when that cell has an image with alt text Mature.
						boolean completedManga = img == null || img.size() <= 0;
						img = td.get(0).select("img[alt=Mature]");
						boolean matureManga = img != null && img.size() > 0;
						String authors = td.get(1).text().trim();
						Elements div = td.get(2).select("div");
						// Default kept when the rating cell has no div to read a title from.
						String rating = "0.00";
						if(div != null && div.size() > 0){
							rating = div.first().attr("title");
						}
						String views = td.get(3).text().trim();
						String follows = td.get(4).text().trim();
						String lastUpdate = td.get(5).text().trim();
						// Create a new serie item
						SerieInfoData data = new SerieInfoData();
						data.setSerie(serie);
						data.setUrl(serieUrl);
						data.setBatotoSerieId(serieBatotoId);
						data.setCompletedManga(completedManga);
						data.setMatureManga(matureManga);
						data.setRating(rating);
						data.setViewsNumber(views);
						data.setAuthorArtist(authors);
						data.setFollows(follows);
						// Reformat the date
						try{
							// Example: "05 March 2014 - 03:12 PM" parses with the English pattern
							// and is rewritten in the device's date format. If parsing fails, the
							// last update is never set.
							Date date = sdf.parse(lastUpdate);
							if(date != null){
								lastUpdate = df.format(date);
								data.setLastUpdate(lastUpdate);
							}
						}
						catch(Exception ex){}
						// Verify if the serie was bookmarked
						data.setBookmarked(mg.isUrlSerieBookmarked(serieUrl));
						// Add the serie to the results array
						results.add(data);
					}
				}
			}
		}
		catch(Exception e)
		{
			LogUtil.e("B+ Manga Reader", e.getMessage());
			// Rethrowing lets doInBackground log the search URL and show the data-problem toast.
			throw e;
		}
		finally{
			mg.close();
		}
				
	}

	/**
	 * Override methods
	 */
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity){
			((MainActivity)activityRef.get()).showRefreshIndicator();
		}
		
	}
	
	@Override
	protected void onPostExecute(Integer amount) {
		
		// A positive count opens the results fragment and zero shows the no-results toast. -1
		// leaves the error toast from doInBackground as the only feedback.
		if(amount > 0){
			if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity){
				((MainActivity)activityRef.get()).openFragment(SearchResultsFragment.class, results, searchUrl);
			}
		}
		else if(amount == 0){
			AppUtils.showToast(activityRef.get(), R.string.toast_msg_search_no_manga);
		}
		
		// The indicator is hidden in every case, errors included.
		if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity){
			((MainActivity)activityRef.get()).hideRefreshIndicator();
		}
		
		super.onPostExecute(amount);
	}
	
	@Override
	protected void onCancelled() {
		
		// Cancellation bypasses onPostExecute, so the indicator is hidden here instead.
		if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity){
			((MainActivity)activityRef.get()).hideRefreshIndicator();
		}
		
		super.onCancelled();
	}

	@Override
	protected Integer doInBackground(URL... params) {
		// Local variables
		String page = "";
		
		try{
			// Kept as a string so that onPostExecute can pass it to the results fragment.
			searchUrl = params[0].toExternalForm();
			// Local variables
			int attempts = 0;
			boolean success = false;
			// Only IOExceptions from fetchPage cause a retry, and the third one is rethrown to the
			// handler below.
			while(attempts < 3 && !success && !isCancelled())
			{
				try
				{
					// Try to obtain the search results page
					page = fetchPage(new URL(searchUrl));
					success = true;
				}
				catch(IOException ioe)
				{
					attempts++;
					if(attempts >= 3)
						throw ioe;
				}
			}
			// Verify if there are results
			if(!isCancelled()){
				parseSerieList(page);
			}
			// A page that could not be fetched parses to zero rows, so the user sees the
			// no-results toast rather than an error.
			return results.size();
		}
		catch(IOException ioe)
		{
			if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity){
				AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
			}
		}
		catch(Exception e){
			// Also reached by the exception that parseSerieList rethrows. The log line includes
			// the search URL.
			LogUtil.e("B+ Manga Reader", "Message: " + e.getMessage() + "\nURL: " + params[0].toExternalForm() + "\n", e);
			
			if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && activityRef.get() instanceof MainActivity){
				AppUtils.showToast(activityRef.get(), R.string.toast_msg_data_problem);
			}
		}
		
		// An error occurred
		return -1;
	}

}
