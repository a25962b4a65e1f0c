/*
 * An endless list adapter for series search results, showing one series per row plus an extra row
 * with a spinning loader past the data while another page may exist. Binding that loader row
 * starts a SerieSearchTask on the thread pool for the next page number. The task fetches the page
 * over HTTP with up to three tries, parses the result table with Jsoup into series objects and
 * checks bookmarks in the local database. Back on the main thread it appends the new series to the
 * adapter's list and sets hasMore from whether the page had a next-results button. It then clears
 * pendingView so that the next bind of the loader row can start another load.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.SerieInfoData;

public class SerieListAdapter extends BaseAdapter{

	private final Activity activity;
	private String searchUrl;
	/**
	 * Holds the loader row currently shown. A non-null value means a page request is in flight,
	 * which keeps getView from starting a second one until onDataReady clears it.
	 */
	private View pendingView = null;
	
	/**
	 * True while a further result page may exist, and getCount adds the loader row only then.
	 */
	private AtomicBoolean hasMore = new AtomicBoolean(false);

	
	private RotateAnimation spinnerAnimation = null;	
	private final List<SerieInfoData> series;
	private final View.OnClickListener clickListener;
	/**
	 * A failure that carries a string resource id for its message.
	 */
	static class LoadException extends Exception{
		private int resourceId = 0;
		private LoadException(int resourceId){
			this.resourceId = resourceId;
		}
	}
	/**
	 * The number of the last page loaded, or -1 when no initial results were given, which keeps
	 * the loader row off. getView increments it before use, so with page 1 preloaded the first
	 * request asks for p=2.
	 */
	private int pageCounter = -1;
	

	
	
	/**
	 * The initial results are copied into a new list, so later appends do not touch the caller's
	 * list. Each element must be a SerieInfoData, or the cast throws.
	 */
	public SerieListAdapter(Activity activity, List<Parcelable> seriesList, String searchUrl) {
		this.activity = activity;
		series = new ArrayList<SerieInfoData>();
		for(Parcelable serieInfoData: seriesList)
			series.add((SerieInfoData) serieInfoData);

		this.searchUrl = searchUrl;
		if (seriesList.size() > 0)
			pageCounter = 1;

		// Without a first page or a search URL the loader row never appears.
		if (pageCounter > 0 && searchUrl != null && searchUrl.length() > 0)
			hasMore = new AtomicBoolean(true);
		clickListener = new SerieClickListener(activity);
		// The spinner makes one full turn about the icon's centre every 600 ms and restarts
		// forever.
		spinnerAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinnerAnimation.setDuration(600);
		spinnerAnimation.setRepeatMode(Animation.RESTART);
		spinnerAnimation.setRepeatCount(Animation.INFINITE);
	}

	@Override
	public int getCount() {
		// While hasMore is set, the count is one more than the data: for example, 20 series give
		// 21 rows, with row 20 as the loader.
		return hasMore.get() ? series.size() + 1 : series.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end of the data, that is the loader row, have no item.
		return position >= series.size() ? null : series.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position >= series.size() ? -1 : series.get(position).hashCode();
	}

	/**
	 * Clearing pendingView before the refresh lets the next bind of the loader row create a fresh
	 * view and request the following page.
	 */
	public void onDataReady(){
		pendingView = null;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// The loader row reports IGNORE_ITEM_VIEW_TYPE, so the list does not recycle it as a
		// series row or hand it a series row to reuse.
		return position == series.size() ? Adapter.IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {		
		// One extra view type is reserved beside the default one for the loader row.
		return super.getViewTypeCount() + 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The loader row cannot be clicked or selected.
		return position < series.size() && super.isEnabled(position);
	}

	/**
	 * Sets hasMore and refreshes the list only when that changes the row count, that is when the
	 * loader row appears or disappears.
	 */
	private void setLoading(boolean mightHaveMore){
		int oldCount = getCount();
		hasMore.set(mightHaveMore);
		if (oldCount != getCount())
			notifyDataSetChanged();
	}

	/**
	 * Inflates a new loader row each time and starts its icon spinning; getView keeps the result
	 * in pendingView.
	 */
	protected View getPendingView(ViewGroup parent){
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_search_serie_endless_row, parent, false);    

		startSpinner(view);
		return view;
	}

	private void startSpinner(View view){
		if(view != null) view.findViewById(R.id.endlessIcon).startAnimation(spinnerAnimation);
	}

	/**
	 * Shows a data-problem toast if the activity is still alive. Returning false makes
	 * onPostExecute drop the loader row, so no further pages are requested after a failure.
	 */
	protected boolean onException(View pendingView,Exception ex){
		if(activity != null && !activity.isFinishing())
			AppUtils.showToast(activity, R.string.toast_msg_data_problem);
		return false;
	}

	/**
	 * Returns the live list, which the task appends to directly.
	 */
	List<SerieInfoData> getSeries(){
		return this.series;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// The extra last row shows a spinner and loads the next result page
		if (position == series.size() && hasMore.get() && pageCounter > 0 && searchUrl != null && searchUrl.length() > 0) {
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				// The page number is incremented before the URL is built, so with pageCounter at 1
				// the task receives searchUrl plus "&p=2". The thread-pool executor lets this load
				// run alongside other tasks rather than queuing behind them.
				new SerieSearchTask(activity, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl + "&" + String.format("p=%1$s", ++pageCounter));
			}
			return pendingView;
		}else{
			LayoutInflater inflater = activity.getLayoutInflater();

			final ViewHolder holder;
			if (row == null) {
				row = inflater.inflate(R.layout.listview_search_serie_row, parent, false);		
				holder = new ViewHolder();
				holder.fullNameText = (TextView) row.findViewById(R.id.fullNameText);
				holder.viewsText = (TextView) row.findViewById(R.id.viewsText);
				holder.authorArtistText= (TextView) row.findViewById(R.id.authorArtistText);
				holder.followsText = (TextView) row.findViewById(R.id.followsText);
				holder.lastUpdateText = (TextView) row.findViewById(R.id.lastUpdateText);	
				holder.coverImage = (ImageView)row.findViewById(R.id.serieCoverImage);
				holder.ratingImage = (ImageView)row.findViewById(R.id.ratingImgageView);					
				holder.extraImage = (ImageView) row.findViewById(R.id.showExtraImage);
				holder.bookmarkImage = (ImageView)row.findViewById(R.id.showBookmark);
				holder.viewsLabel = (TextView) row.findViewById(R.id.viewsLabel);
				holder.authorLabel = (TextView) row.findViewById(R.id.authorArtistLabel);
				holder.followLabel = (TextView) row.findViewById(R.id.followLabel);
				holder.lastUpdateLabel = (TextView) row.findViewById(R.id.lastUpdateLabel);
				holder.ratingLabel = (TextView) row.findViewById(R.id.ratingLabel);

				// An empty tag marks a row with no cover shown yet; the cover check below compares
				// this tag with the series id.
				holder.coverImage.setTag("");
				holder.extraImage.setOnClickListener(clickListener);
				row.setTag(holder);		
			}else 
				holder = (ViewHolder) row.getTag();

			SerieInfoData serie = series.get(position);
			// The extra icon carries its series so that SerieClickListener can open the info
			// screen for it.
			holder.extraImage.setTag(serie);
			holder.fullNameText.setText(serie.getSerie());
			holder.fullNameText.setTextColor(serie.isMatureManga()? Color.RED : Color.BLACK);

			Drawable completedOrderIcon = activity.getResources().getDrawable( serie.isCompletedManga()? R.drawable.book_close:R.drawable.book_open);			
			// Converts 24 dp to pixels; for example, a screen density of 2 gives 48 px.
			int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, activity.getResources().getDisplayMetrics());
			completedOrderIcon.setBounds(0, 0, iconSize, iconSize);

			if (serie.isShowAllFields()){
				holder.fullNameText.setCompoundDrawables(completedOrderIcon, null, null, null);
				holder.fullNameText.setCompoundDrawablePadding(2);	
			}else
				holder.fullNameText.setCompoundDrawables(null, null, null, null);		

			holder.viewsText.setText(serie.getViewsNumber());
			holder.authorArtistText.setText(serie.getAuthorArtist());
			holder.followsText.setText(serie.getFollows());
			holder.lastUpdateText.setText(serie.getLastUpdate()==null? "" : serie.getLastUpdate());
			holder.bookmarkImage.setVisibility(serie.isBookmarked()? View.VISIBLE : View.GONE);
			// The new-chapter set in the default shared preferences holds series ids, and a
			// bookmarked series found there gets the update icon instead of the plain bookmark.
			if(serie.isBookmarked() && activity!=null && !activity.isFinishing()){	
				Set<String> seriesWithNewChapters = PreferenceManager.getDefaultSharedPreferences(activity)
						.getStringSet("setting_series_new_chapter", null);

				boolean showUpdateSerie = seriesWithNewChapters!=null && seriesWithNewChapters.contains(serie.getBatotoSerieId());
				holder.bookmarkImage.setImageResource(showUpdateSerie? R.drawable.ic_new_update : R.drawable.ic_bookmark);
			}
			holder.viewsText.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );
			holder.authorArtistText.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );
			holder.followsText.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );
			holder.lastUpdateText.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );			
			holder.ratingImage.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );			
			holder.viewsLabel.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );
			holder.authorLabel.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );
			holder.followLabel.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );
			holder.lastUpdateLabel.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );
			holder.ratingLabel.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );

			// The rating text is read as value/outOf. For example, "3.50/5" gives 0.7, so 70% of
			// the star strip's width is drawn over the empty strip. With no slash after position
			// 0, the fraction stays 0 and only the empty strip shows.
			if(serie.getRating() !=null && serie.getRating().length()>0){
				holder.ratingImage.setVisibility(serie.isShowAllFields()? View.VISIBLE : View.GONE );
				String rating = serie.getRating();
				int slashIndex = rating.indexOf('/');
				double ratingPercent = 0;
				if (slashIndex > 0){
					String value = rating.substring(0, slashIndex);
					String outOf = rating.substring(slashIndex + 1);
					ratingPercent = Double.valueOf(value) / Double.valueOf(outOf);				
				}  
				Bitmap noStarImg = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.rating_no_star)).getBitmap();
				// The empty strip is drawn first, and the star strip, cropped from the left to the
				// rating width, is drawn on top of it.
				Bitmap combinedImage = Bitmap.createBitmap(noStarImg.getWidth(), noStarImg.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(combinedImage);
				canvas.drawBitmap(noStarImg, 0, 0, null);

				Bitmap star = ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.rating_star)).getBitmap();
				int width = (int) (ratingPercent * star.getWidth());
				// Bitmap.createBitmap rejects a zero width, so nothing is drawn on top for a zero
				// rating.
				if (width > 0){
					Bitmap clippedStar = Bitmap.createBitmap(star, 0, 0, width, star.getHeight());
					canvas.drawBitmap(clippedStar, 0, 0, null);
				}				
				holder.ratingImage.setImageBitmap(combinedImage);
			}else 
				holder.ratingImage.setVisibility(View.INVISIBLE);		

			if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_show_serie_cover", true)){
				holder.coverImage.setVisibility(View.VISIBLE);
				// The tag check skips reloading when this recycled row already shows this series'
				// cover.
				if(!holder.coverImage.getTag().equals(serie.getBatotoSerieId())){
					// Small covers are 48 by 64 dp and normal covers are 96 by 128 dp.
					int serieCoverWidth = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_show_small_cover", false)? 48 : 96;
					int serieCoverHeight = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_show_small_cover", false)? 64 : 128;		
					holder.coverImage.setImageDrawable(null);
					// The tag is reset first, so a cover that is pending or missing is tried again
					// on the next bind.
					holder.coverImage.setTag("");

					if (serie.getBatotoSerieId()!= null && serie.getBatotoSerieId().length() >0){
						File coverFile = new File(activity.getCacheDir(),"cover_" + serie.getBatotoSerieId());
						// A cover not yet cached is requested, and the view is left empty at
						// wrap-content size; this code shows the cover on a later bind once the
						// file exists.
						if(!coverFile.exists()){
							AppUtils.downloadSerieCover(activity,serie.getBatotoSerieId(),"DCS");
							holder.coverImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
							holder.coverImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						}else{
							holder.coverImage.setTag(serie.getBatotoSerieId());
							BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
							// RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory
							// each cover takes.
							bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
							Bitmap coverBitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath(),bmpOptions);
							BitmapDrawable coverBd = new BitmapDrawable(activity.getResources(), coverBitmap);	
							int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, serieCoverWidth, activity.getResources().getDisplayMetrics());				
							holder.coverImage.getLayoutParams().width = width;
							int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, serieCoverHeight, activity.getResources().getDisplayMetrics());				
							holder.coverImage.getLayoutParams().height = height;
							holder.coverImage.setImageDrawable(coverBd);
						}
					}
				}
			}else
				holder.coverImage.setVisibility(View.GONE);	
		}
		return row;
	}

	/**
	 * Holds the views of one series row, looked up once when the row is inflated and kept in its
	 * tag.
	 */
	class ViewHolder{
		TextView fullNameText;
		TextView viewsText ;
		TextView authorArtistText;
		TextView followsText;
		TextView lastUpdateText;
		ImageView coverImage;
		ImageView ratingImage;	
		ImageView extraImage;
		ImageView bookmarkImage;
		TextView viewsLabel;
		TextView authorLabel;
		TextView followLabel;
		TextView lastUpdateLabel;
		TextView ratingLabel;
	}

	/**
	 * Loads one result page off the main thread and hands the parsed series to its owner adapter
	 * in onPostExecute. It returns the failure, or null on success, instead of throwing.
	 */
	static class SerieSearchTask extends AsyncTask<String, Void, Exception>{
		private SerieListAdapter owner;
		private boolean hasNextPage;
		private Activity activity;

		/**
		 * Filled on the background thread and read only in onPostExecute, after doInBackground has
		 * finished.
		 */
		private final ArrayList<SerieInfoData> parsedSeries = new ArrayList<SerieInfoData>();

		private SerieSearchTask(Activity activity, SerieListAdapter owner){
			this.owner = owner;
			this.activity = activity;
		}

		/**
		 * Returns the whole body as one string, with line breaks dropped. A non-200 status or an
		 * unknown host becomes a LoadException, which is not an IOException, so doInBackground
		 * does not retry it. Other IOExceptions are logged and rethrown, which leads to a retry.
		 */
		private String fetchPage(URL url) throws Exception{
			HttpURLConnection urlConnection =  null;
			BufferedReader reader = null;
			try{
				URL urlToUse = url;
				String readLine;
				StringBuilder builder = new StringBuilder();
				urlConnection = (HttpURLConnection) AppUtils.getURLConnection(urlToUse);
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				// The connection is replaced by the one getProtectedConnection returns before the
				// status is read, so the status and the body both come from that connection.
				urlConnection = AppUtils.getProtectedConnection(urlConnection);
				int responseCode = urlConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK){			
					LogUtil.e("B+ Manga Reader","Error: "+responseCode+"\nMessage: "+urlConnection.getResponseMessage()+"\nURL: "+urlToUse);
					throw new LoadException(R.string.toast_msg_data_problem);				
				}
				InputStream in = urlConnection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in));

				// Cancellation stops the reading early and returns the part of the body read so
				// far.
				while ((readLine = reader.readLine()) !=null && !isCancelled()){
					builder.append(readLine);
				}
				return builder.toString();			
			}
			catch(UnknownHostException e){				
				throw new LoadException(R.string.toast_msg_data_problem);				
			}
			catch(Exception e){
				LogUtil.e("B+ Manga Reader",e.getMessage(), e);
				throw e;
			}
			finally{
				// Disconnecting and closing the reader run on every exit, whether the fetch
				// succeeded or failed.
				if (urlConnection != null)
					urlConnection.disconnect();
				if (reader != null)
					try{reader.close();}
				catch(IOException e){ e.printStackTrace();}
			}			
		}

		/**
		 * Returns true when the page holds a next-results button, meaning another page may follow.
		 * It returns false without parsing if the activity is gone or finishing.
		 */
		private boolean parseSeries(String html){
			if (activity == null || activity.isFinishing()) return false;

			MangaDatabase mdb = new MangaDatabase(activity);
			mdb.open();
			// Update times arrive in an English month-name form and are re-rendered in the
			// device's short date format. A time that fails to parse leaves lastUpdate unset.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy - hh:mm a", Locale.ENGLISH);
			DateFormat df = android.text.format.DateFormat.getDateFormat(activity);
			try{	
				Document doc = Jsoup.parse(html);
				// Skips the table's header row at index 0. Rows with fewer than six cells are
				// ignored.
				Elements  rows = doc.select("table.chapters_list tr:gt(0)");
				if(rows!=null){
					for(Element row : rows){
						Elements  cells = row.select("td");
						if(cells!=null && cells.size()>= 6){
							String serieUrl = null;
							String serieName = null;
							String batotoSerieId = null;
							String rating = "0.00";
							boolean isCompletedSerie = false;
							boolean isMatureSerie = false;

							Elements  links = cells.get(0).select("a");
							// Only a first cell with exactly two links yields a URL, name and id;
							// otherwise these stay null.
							if(links!=null && links.size() ==2 ){
								serieUrl  = links.get(1).attr("href");
								serieName = links.get(1).text().trim();
								batotoSerieId = AppUtils.getBatotoId(serieUrl);
							}

							// A series counts as completed when its first cell lacks the book_open
							// icon.
							Elements isCompletedSerieSelect = cells.get(0).select("img[src$=book_open.png]");
							if(isCompletedSerieSelect == null || (isCompletedSerieSelect!=null && isCompletedSerieSelect.size() <= 0))
								isCompletedSerie = true;
							Elements isMatureSerieSelected = cells.get(0).select("img[alt=Mature]");
							if(isMatureSerieSelected !=null && isMatureSerieSelected.size() >0)
								isMatureSerie = true;
							String authorArtist = cells.get(1).text().trim();
							// The rating comes from the first div's title attribute and stays
							// "0.00" when the cell has no div.
							Elements  ratingSerie = cells.get(2).select("div");
							if(ratingSerie!=null && ratingSerie.size()>0)
								rating = ratingSerie.first().attr("title");

							String views = cells.get(3).text().trim();
							String follows = cells.get(4).text().trim();
							String lastUpdate = cells.get(5).text().trim();

							SerieInfoData serie = new SerieInfoData();
							serie.setSerie(serieName);
							serie.setUrl(serieUrl);
							serie.setBatotoSerieId(batotoSerieId);
							serie.setCompletedManga(isCompletedSerie);
							serie.setMatureManga(isMatureSerie);
							serie.setRating(rating);
							serie.setViewsNumber(views);
							serie.setAuthorArtist(authorArtist);
							serie.setFollows(follows);
							try{
								Date dt = sdf.parse(lastUpdate);
								if(dt!=null)
									serie.setLastUpdate(df.format(dt));								
							}catch(Exception ex){

							}
							// Bookmark status comes from the local database, which is opened for
							// this parse and closed in the finally block.
							serie.setBookmarked(mdb.isUrlSerieBookmarked(serieUrl));

							this.parsedSeries.add(serie);
						}
					}
				}
				Elements searchNextResultsPage = doc.select("input.input_submit");
				if(searchNextResultsPage!=null && searchNextResultsPage.size() >0)
					return true;
			}catch(Exception ex){
				LogUtil.e("B+ Manga Reader",ex.getMessage());
				throw ex;
			}finally{
				mdb.close();
			}
			return false;
		}

		/**
		 * Tries the fetch up to three times, retrying only on IOException. The third IOException,
		 * or any other exception, including a parse failure, is returned to onPostExecute. If the
		 * task is cancelled before a fetch succeeds, the empty page text is parsed and yields no
		 * rows and no next page.
		 */
		@Override
		protected Exception doInBackground(String... params){
			try {
				String searchURL  = params[0];
				boolean serieSearchComplete = false;
				String serieSearchPage = ""; 
				int attempts = 0;
				URL url = null;
				while (attempts < 3 && !serieSearchComplete && !isCancelled()) {
					try {
						url = new URL(searchURL);
						serieSearchPage = fetchPage(url);
						serieSearchComplete = true;
					} catch (IOException ioe) {
						if (++attempts >= 3) 
							throw ioe;
					}
				}
				this.hasNextPage = parseSeries(serieSearchPage);
			} catch (Exception ex) {
				return ex;
			}
			return null;
		}

		/**
		 * hasMore is set to true first and then to the page's result, so setLoading refreshes only
		 * if the loader row's presence changes. onDataReady then refreshes in every case, which
		 * makes the appended rows show even when the count check saw no change.
		 */
		@Override
		protected void onPostExecute(Exception ex) {
			owner.setLoading(true);
			if (ex == null) {
				owner.getSeries().addAll(parsedSeries);
				owner.setLoading(hasNextPage);
			} else {
				boolean keepEndless = owner.onException(owner.pendingView, ex);
				owner.setLoading(keepEndless);
			}
			owner.onDataReady();
		}
	}
}
