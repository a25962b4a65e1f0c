/*
 * Renders recently read chapters as list rows showing the series title, the read date, a progress
 * bar with its page count, and an optional cached cover. The adapter works on its own copy of the
 * list it is given, formats dates with the device's locale settings, and reuses row views through
 * RecentChapterHolder. The cover ImageView's tag records which series cover is shown, so a
 * recycled row does not decode the same file again. Covers that are not cached yet are requested
 * through AppUtils.downloadSerieCover, and the next bind of that row picks up the file.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.RecentChapterData;

public class RecentChapterAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<RecentChapterData> recentChapters;
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;

    public RecentChapterAdapter(Activity activity, List<RecentChapterData> recentList ) {
        this.activity = activity;
        // The list is copied, so later changes to the caller's list are not seen until a new
        // adapter is built.
        this.recentChapters = new ArrayList<RecentChapterData>(recentList);

        dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }

    public int getCount() {
        return recentChapters.size();
    }

    public Object getItem(int position) {
        // Returns null for a position past the end rather than throwing.
        return position >= recentChapters.size() ? null : recentChapters.get(position);
    }

    public long getItemId(int position) {
        // The id comes from the item's hashCode, so two equal items give the same id.
        return recentChapters.get(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        RecentChapterHolder holder = null;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listview_recent_chapter_row, parent, false);
            holder = new RecentChapterHolder();
            holder.chapterRow = convertView.findViewById(R.id.chapterRow);
            holder.coverImage = (ImageView) convertView.findViewById(R.id.serieCoverImage);
            holder.titleText = (TextView) convertView.findViewById(R.id.titleText) ;
            holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
            holder.progressView = (TextView) convertView.findViewById( R.id.chapterProgression );
            holder.progressionText = (TextView) convertView.findViewById( R.id.chapterProgressionText );
            // Starting with an empty tag lets the cover check call equals without a null check.
            holder.coverImage.setTag("");
            convertView.setTag(holder);
        }
        else {
            holder = (RecentChapterHolder) convertView.getTag();
        }

        RecentChapterData rc = recentChapters.get(position);

        holder.titleText.setText( rc.getSerie() );
        if( rc.getDate() != null ) {
            Calendar date = Calendar.getInstance();
            date.setTime( rc.getDate() );
            // A time of exactly midnight is treated as date-only and shows no clock time; for
            // example 00:00:00.000 shows only the date, while 00:00:01 adds the time.
            if(    date.get( Calendar.HOUR_OF_DAY ) == 0 && date.get( Calendar.MINUTE ) == 0
                && date.get( Calendar.SECOND ) == 0 && date.get( Calendar.MILLISECOND ) == 0 )
                holder.dateText.setText( dateFormat.format(rc.getDate()) );
            else
                holder.dateText.setText( dateFormat.format(rc.getDate()) + " " + timeFormat.format(rc.getDate()) );
        }
        else
            holder.dateText.setText("");
        if( rc.getLanguage() != null )
            activity.getResources().getIdentifier("flag_" + rc.getLanguage().toLowerCase(), "drawable", activity.getPackageName());
        // The selected highlight (translucent blue) takes precedence over the read highlight
        // (translucent green).
        holder.chapterRow.setBackgroundColor( rc.isSelected() ? 0x400000FF : rc.isMarkedAsRead() ? 0x4000FF00 : Color.TRANSPARENT );
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.progressView.getLayoutParams();
        // The progression is used as the bar's layout weight, so a read chapter collapses to zero
        // width whatever its progression.
        lp.weight = rc.isMarkedAsRead() ? 0 : rc.getProgression(); 
        holder.progressView.setLayoutParams( lp );
        // Below 0.3 the bar is red, below 0.7 orange, and otherwise green; for example 0.5 gives
        // orange.
        holder.progressView.setBackgroundColor( rc.getProgression() < 0.3f ? 0x40ff0000 : rc.getProgression() < 0.7f ? 0x40ff8c00 : 0x4000ff00 );
        if( rc.isMarkedAsRead() )
            holder.progressionText.setVisibility( View.GONE );
        else {
            holder.progressionText.setVisibility( View.VISIBLE );
            // A progression of exactly 0 shows blank text instead of a page count.
            holder.progressionText.setText( rc.getProgression() == 0 ? "" : rc.getLastPage() + "/" + rc.getPageCount() );
            holder.progressionText.setTextColor( rc.getProgression() < 0.3f ? 0xffff0000 : rc.getProgression() < 0.7f ? 0xffff8c00 : 0xff448844 );
        }

        if( PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_show_serie_cover", true) ) {
            holder.coverImage.setVisibility( View.VISIBLE );
            // The cover is redrawn only when the tagged series differs from this row's series. A
            // null series id never matches, so such rows are cleared on each bind.
            if( !holder.coverImage.getTag().equals( rc.getBatotoSerieId() ) ) {
                int smallCoverDpWidth = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_show_small_cover", false) ? 48 : 96;
                int smallCoverDpHeight = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_show_small_cover", false) ? 64 : 128;
                holder.coverImage.setImageDrawable( null );
                // Clearing the tag before loading means a missing or failed cover is tried again
                // on the next bind.
                holder.coverImage.setTag("");
                if( rc.getBatotoSerieId() != null && rc.getBatotoSerieId().length() > 0 ) {
                    File coverFile = new File(activity.getCacheDir(), "cover_" + rc.getBatotoSerieId());
                    // Without a cached file the download is only requested; the tag stays "" so a
                    // later bind loads the file once it exists.
                    if( !coverFile.exists() ) {
                        AppUtils.downloadSerieCover(activity, rc.getBatotoSerieId(), "DCR");
                        holder.coverImage.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        holder.coverImage.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                    else {
                        // The tag is set before decoding, so later binds of the same series skip
                        // this block.
                        holder.coverImage.setTag(rc.getBatotoSerieId());

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath(), options);
                        BitmapDrawable coverDrawable = new BitmapDrawable(activity.getResources(), bitmap );
                        // The dp size becomes pixels by the display density; for example 96 dp at
                        // density 2.0 gives 192 px, and the small 48 x 64 dp setting gives 96 x
                        // 128 px.
                        int coverWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallCoverDpWidth, activity.getResources().getDisplayMetrics());
                        holder.coverImage.getLayoutParams().width = coverWidth;
                        int coverHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallCoverDpHeight , activity.getResources().getDisplayMetrics());
                        holder.coverImage.getLayoutParams().height = coverHeight;
                        holder.coverImage.setImageDrawable(coverDrawable);
                    }
                }
            }
        }
        else {
            holder.coverImage.setVisibility( View.GONE );
        }

        return convertView;
    }

    class RecentChapterHolder {
        View chapterRow;
        ImageView coverImage;
        TextView titleText;
        TextView dateText;
        TextView progressView;
        TextView progressionText;

        private RecentChapterHolder() {}
    }
}
