/*
 * Shows a list of genres, each cycling through three filter states that are stored as the strings
 * "0", "1" and "2" and drawn as ignore, checked and unchecked icons. The constructor builds one
 * GenreItem per name in the genre string array and pre-tints the three icons once. getView binds
 * rows through a GenreHolder that keeps a reference to its GenreItem, so the shared click listener
 * can find and change the item that was tapped. A click advances the status, and a click on the
 * first entry also copies its new status to every other genre. The list is then redrawn with
 * notifyDataSetChanged.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.melvono.bplusmangareader.R;

public class GenreAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<GenreItem> genres = new ArrayList<GenreItem>();

    private Bitmap ignoreIcon;
    private Bitmap checkedIcon;
    private Bitmap uncheckedIcon;

    /**
     * Created once and attached to every row, so it relies on the clicked view's tag to hold a
     * GenreHolder and ignores clicks without one. Integer.parseInt throws if a status is not
     * numeric.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if( v.getTag() != null && v.getTag() instanceof GenreHolder ) {
                GenreItem item = ((GenreHolder) v.getTag()).genre;
                int itemStatus = Integer.parseInt( item.getStatus() );
                // Cycles 0 to 1 to 2 and back to 0; for example "2" becomes 3, which wraps to 0.
                itemStatus += 1;
                if( itemStatus > 2 )
                    itemStatus = 0;
                item.setStatus( "" + itemStatus );

                // the first entry sets the status of all other genres
                if( genres.indexOf(item) == 0 ) {
                    String itemCurrentStatus = item.getStatus();
                    // subList(1, size) is empty when only the first entry exists, so nothing else
                    // changes.
                    for( GenreItem i : genres.subList(1, genres.size()) ) {
                        i.setStatus( itemCurrentStatus );
                    }
                }
                GenreAdapter.this.notifyDataSetChanged();
            }
        }
    };

    /**
     * The first genre name always starts at "0". The name at index i takes defaultStatus.get(i-1),
     * so defaultStatus needs at least one fewer entry than the string array or get throws.
     */
    public GenreAdapter(Activity activity, ArrayList<String> defaultStatus) {
        this.activity = activity;

        String[] genreNames = activity.getResources().getStringArray(R.array.manga_genre);
        genres.add( new GenreItem(genreNames[0], "0") );
        for( int i=1; i < genreNames.length; i++ ) {
            genres.add( new GenreItem(genreNames[i], defaultStatus.get(i-1)) );
        }

        int buttonColor = activity.getResources().getColor(R.color.button_color);
        for( int iconId : new int[] { R.drawable.ic_search_genre_ignore, R.drawable.ic_search_genre_checked, R.drawable.ic_search_genre_unchecked } ) {
            Bitmap originalBitmap = ((BitmapDrawable) activity.getResources().getDrawable(iconId)).getBitmap();
            int[] allpixels = new int[ originalBitmap.getWidth()*originalBitmap.getHeight() ];

            originalBitmap.getPixels(allpixels, 0, originalBitmap.getWidth(), 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

            // keep each pixel's alpha, tint with the button color
            for(int i=0; i<allpixels.length; i++) {
                // The alpha byte is kept and the RGB bits are replaced by the button colour; for
                // example pixel 0x80123456 with colour 0xFF336699 becomes 0x80336699.
                allpixels[i] = (allpixels[i] & 0xff000000) | (buttonColor & 0xffffff);
            }

            Bitmap newBitmap = Bitmap.createBitmap( allpixels, originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // Each tinted bitmap goes to the field that matches the resource it was made from.
            if( iconId == R.drawable.ic_search_genre_ignore )
                ignoreIcon = newBitmap;
            else if( iconId == R.drawable.ic_search_genre_checked )
                checkedIcon = newBitmap;
            else if( iconId == R.drawable.ic_search_genre_unchecked )
                uncheckedIcon = newBitmap;
        }
    }

    public int getCount() {
        return genres.size();
    }

    public Object getItem(int position) {
        return genres.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row keeps its holder and listener, and only the bound item, text and icon are
     * refreshed.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        GenreHolder holder = null;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listview_advancedsearch_genres_row, parent, false);
            holder = new GenreHolder();
            holder.genreRow = convertView.findViewById(R.id.genreRow);
            holder.genreText = (TextView) convertView.findViewById(R.id.genreText);
            holder.genreImage = (ImageView) convertView.findViewById(R.id.genreImageView);
            holder.genreRow.setOnClickListener( clickListener );
            convertView.setTag(holder);
        }
        else {
            holder = (GenreHolder) convertView.getTag();
        }

        GenreItem item = genres.get(position);
        // Rebinding the holder to the current item is what lets the click listener act on the
        // right genre after the row is recycled.
        holder.genre = item;

        holder.genreText.setText( item.getName() );

        // Any status other than "0" or "1" shows the unchecked icon.
        holder.genreImage.setImageBitmap( "0".equals(item.getStatus()) ? ignoreIcon : "1".equals(item.getStatus()) ? checkedIcon : uncheckedIcon );

        return convertView;
    }

    class GenreHolder {
        View genreRow;
        TextView genreText;
        ImageView genreImage;

        GenreItem genre;

        private GenreHolder() {}
    }

    public static class GenreItem {
        final String name;
        String status;

        public GenreItem( String name, String status ) {
            this.name = name;
            this.status = status;
        }

        public String getName() { return name; }

        public String getStatus() { return status; }

        public void setStatus(String status) { this.status = status; }
    }
}
