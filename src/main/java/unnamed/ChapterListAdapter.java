/*
 * Adapts a list of chapter records to an Android list view, keeping the full list alongside a
 * filtered subset that is actually shown. init copies the incoming Parcelables, cast to
 * ChapterInfoData, into both lists. filter rebuilds the shown subset from the full list by read
 * state and refreshes the view. switchOrder reverses the full list in place and then filters
 * again. Every position-based method reads the shown subset, so positions follow the filtered
 * order; getView draws each row through a cached holder, colouring it by selection, read state and
 * progress.
 */
package unnamed;

import android.app.Activity;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.ChapterInfoData;

public class ChapterListAdapter extends BaseAdapter {
	private final Activity activity;
	private final ArrayList<ChapterInfoData> chapters;
	/**
	 * Holds the same objects as chapters, in the same relative order; every adapter position
	 * indexes this list.
	 */
	private final List<ChapterInfoData> visibleChapters;
	/**
	 * Only affects row backgrounds: a selected chapter is highlighted only while this is true.
	 */
	private boolean actionMode = false;
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	
	class ViewHolder {
		View rowView;
		TextView fullNameText;
		TextView chapterTitleText;
		TextView progressionBar;
		TextView publishedDateText;
		ImageView languageImage;
		TextView scanlatorText;
		TextView progressionText;
		
		private ViewHolder() {}
	}
	
	/**
	 * Every element must be a ChapterInfoData or init throws ClassCastException; the date and time
	 * formats follow the device's locale settings.
	 */
	public ChapterListAdapter(Activity context, ArrayList<Parcelable> chapters) {
		activity = context;
		this.chapters = new ArrayList<>();
		this.visibleChapters = new ArrayList<>();
		
		init(chapters);
		
		dateFormat = android.text.format.DateFormat.getDateFormat(activity);
		timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
	}
	
	/**
	 * A null argument leaves both lists untouched; otherwise both are replaced, which drops any
	 * earlier filter, and no refresh is triggered here.
	 */
	public void init(List<Parcelable> chapters) {
		if (chapters != null) {
			this.chapters.clear();
			visibleChapters.clear();
			for (Parcelable o:chapters) {
				this.chapters.add((ChapterInfoData)o);
				visibleChapters.add((ChapterInfoData)o);
			}
		}
	}
	
	/**
	 * Each chapter is added at most once, tested as read, then in progress, then unread. In
	 * progress needs lastPage from 1 up to pageCount minus 1, e.g. page 5 of 20. An unread chapter
	 * whose lastPage equals pageCount, e.g. 20 of 20, matches no branch and stays hidden whatever
	 * the flags.
	 */
	public void filter(boolean showRead, boolean showInProgress, boolean showUnread) {
		visibleChapters.clear();
		for (ChapterInfoData data : chapters) {
			if (showRead && data.isMarkedAsRead()) {
				visibleChapters.add(data);
			} else if (showInProgress && !data.isMarkedAsRead() && data.getLastPage() > 0 && data.getPageCount() > 0 && data.getLastPage() < data.getPageCount()) {
				visibleChapters.add(data);
			} else if (showUnread && !data.isMarkedAsRead() && data.getLastPage() == 0) {
				visibleChapters.add(data);
			}
		}
		
		notifyDataSetChanged();
	}
	
	public void switchOrder(boolean showRead, boolean showInProgress, boolean showUnread) {
		// Swaps pairs from both ends, e.g. size 5 gives limit 2, swapping 0 with 4 and 1 with 3
		// while 2 stays put. With fewer than two chapters nothing happens, not even a refilter.
		if (chapters != null && chapters.size() >= 2) {
			int size = chapters.size();
			int limit = size/2;
			for (int index=0; index<limit; ++index) {
				ChapterInfoData temp = chapters.get(index);
				chapters.set(index, chapters.get(size-index-1));
				chapters.set(size-index-1, temp);
			}
			filter(showRead, showInProgress, showUnread);
		}
	}
	
	public int getTotalCount() {
		return chapters == null ? 0 : chapters.size();
	}

	@Override
	public int getCount() {
		return visibleChapters == null ? 0 : visibleChapters.size();
	}

	@Override
	public Object getItem(int position) {
		return visibleChapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the chapter's hashCode rather than its position, so it follows the
		// chapter through filtering and reordering.
		return visibleChapters.get(position).hashCode();
	}

	public boolean isActionMode() {
		return actionMode;
	}
	public void setActionMode(boolean actionMode) {
		this.actionMode = actionMode;
	}
	/**
	 * Returns the live shown list, so later init or filter calls change what the caller holds.
	 */
	public List<ChapterInfoData> getList() {
		return visibleChapters;
	}
	
	public List<ChapterInfoData> getSelectedList() {
		List<ChapterInfoData> result = new ArrayList<>();
		for (ChapterInfoData data : visibleChapters) {
			if (data.isSelected()) {
				result.add(data);
			}
		}
		return result;
	}
	
	public boolean hasFileSelected() {
		boolean atLeastOne = false;
		// The loop condition stops at the first selected chapter.
		for (Iterator<ChapterInfoData> iterator = visibleChapters.iterator(); iterator.hasNext() && !atLeastOne;) {
			atLeastOne |= iterator.next().isSelected();
		}
		return atLeastOne;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;
		// Inflation and view lookups run only for a new row; recycled rows get their holder back
		// from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_chapters_serie_row, parent, false);
			holder = new ViewHolder();
			holder.rowView = convertView.findViewById(R.id.chapterRow);
			holder.fullNameText = (TextView)convertView.findViewById(R.id.fullNameText);
			holder.chapterTitleText = (TextView)convertView.findViewById(R.id.chapterTitleText);
			holder.progressionBar = (TextView)convertView.findViewById(R.id.chapterProgression);
			holder.publishedDateText = (TextView)convertView.findViewById(R.id.publishedDateText);
			holder.languageImage = (ImageView)convertView.findViewById(R.id.chapterlanguageImage);
			holder.scanlatorText = (TextView)convertView.findViewById(R.id.scanlatorText);
			holder.progressionText = (TextView)convertView.findViewById(R.id.chapterProgressionText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		ChapterInfoData chapter = visibleChapters.get(position);
		String volumeLabel = convertView.getResources().getString(R.string.label_volume);
		String chapterLabel = convertView.getResources().getString(R.string.label_chapter);
		// The volume part is added only when the volume is non-null and non-empty.
		holder.fullNameText.setText(Html.fromHtml(new StringBuilder((chapter.getVolume() != null && chapter.getVolume().length()>0 ? " "+volumeLabel+" <b>"+chapter.getVolume()+"</b>" : ""))
											.append(" ").append(chapterLabel).append(" <b>")
											.append(chapter.getChapter())
											.append("<b>").toString()));
		holder.chapterTitleText.setText(chapter.getChapterTitle() == null ? "" : chapter.getChapterTitle());
		holder.chapterTitleText.setVisibility(chapter.getChapterTitle() == null ? View.GONE : View.VISIBLE);
		if (chapter.getReleaseDate() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(chapter.getReleaseDate());
			// A release time of exactly midnight in the default time zone is shown as a date
			// alone; any other time adds the time of day.
			if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0 && cal.get(Calendar.MILLISECOND) == 0) {
				holder.publishedDateText.setText(dateFormat.format(chapter.getReleaseDate()));
			} else {
				holder.publishedDateText.setText(dateFormat.format(chapter.getReleaseDate())+" "+timeFormat.format(chapter.getReleaseDate()));			
			}
		} else {
			holder.publishedDateText.setText("");
		}
		int flagId = 0;
		if (chapter.getLanguage() != null) {
			// Looks up a drawable named from the lowercased language, e.g. "EN" gives flag_en;
			// getIdentifier returns 0 when there is none, which hides the image.
			flagId = activity.getResources().getIdentifier("flag_"+chapter.getLanguage().toLowerCase(), "drawable", activity.getPackageName());
		}
		if (flagId != 0) {
			holder.languageImage.setVisibility(View.VISIBLE);
			holder.languageImage.setImageResource(flagId);
		} else {
			holder.languageImage.setVisibility(View.GONE);
		}
		holder.scanlatorText.setText(chapter.getScanlator() == null ? "" : chapter.getScanlator());
		// Selection colour takes precedence over the read colour; rows that are neither get a
		// transparent background.
		holder.rowView.setBackgroundColor(actionMode && chapter.isSelected() ? 0x400000FF : chapter.isMarkedAsRead() ? 0x4000FF00 : 0x00000000);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.progressionBar.getLayoutParams();
		// Bar width comes from the layout weight, so read chapters get no bar. Colours below 0.3
		// are red, below 0.7 orange, and green otherwise.
		params.weight = chapter.isMarkedAsRead() ? 0f: chapter.getProgression();
		holder.progressionBar.setLayoutParams(params);
		holder.progressionBar.setBackgroundColor(chapter.getProgression() < 0.3f ? 0x40FF0000 : chapter.getProgression() < 0.7f ? 0x40FF8C00 : 0x4000FF00);
		if (chapter.isMarkedAsRead()) {
			holder.progressionText.setVisibility(View.GONE);
		} else {
			holder.progressionText.setVisibility(View.VISIBLE);
			// Zero progress shows no text; otherwise it shows, e.g., "5/20".
			holder.progressionText.setText(chapter.getProgression() == 0f ? "" : chapter.getLastPage()+"/"+chapter.getPageCount());
			holder.progressionText.setTextColor(chapter.getProgression() < 0.3f ? 0xFFFF0000 : chapter.getProgression() < 0.7f ? 0xFFFF8C00 : 0xFF448844);
		}

		return convertView;
	}
}
