/*
 * Fills a navigation drawer list with one row per menu entry, each showing the entry's text, an
 * optional icon and an optional separator. Row views are recycled through a holder kept in the
 * view tag, so lookups by id happen only when a row is first inflated. Whenever the parent list
 * has a checked position, the checked row's title turns bold in the selected colour and the other
 * titles turn black. The icons are then repainted pixel by pixel in the matching colour.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.melvono.bplusmangareader.R;

public class DrawerAdapter extends BaseAdapter {
    /**
     * Array order defines row positions, so the position-based styling below depends on the order
     * the caller passes.
     */
    private final MenuEntry[] menuItems;
    private final Activity activity;

    public DrawerAdapter(Activity activity, MenuEntry[] menuItems) {
        this.activity = activity;
        this.menuItems = menuItems;
    }

    @Override
    public int getCount() {
        return this.menuItems.length;
    }

    @Override
    public Object getItem(int position) {
        return this.menuItems[position];
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the entry's hashCode, so two entries that hash alike share an id.
        return this.menuItems[position].hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = this.activity.getLayoutInflater();

        DrawerViewHolder holder;
        // A null convertView means nothing can be recycled; the holder built here is stored as the
        // view tag so later binds skip the findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);

            holder = new DrawerViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.menuText);
            holder.iconView = (ImageView) convertView.findViewById(R.id.menuIcon);
            holder.separatorView = convertView.findViewById(R.id.menuSeparator);
            holder.layoutView = convertView.findViewById(R.id.menuLayout);
            convertView.setTag(holder);
        } else {

            // get back holder attached to view
            holder = (DrawerViewHolder) convertView.getTag();
        }

        MenuEntry item = this.menuItems[position];
        holder.titleView.setText(item.getTextId());
        // The image is cleared explicitly so a recycled row that had an icon does not keep it for
        // an entry without one.
        if (item.getIconId() == null) {
            holder.iconView.setImageDrawable(null);
        } else {
            holder.iconView.setImageResource(item.getIconId());
        }

        // The parent must be a ListView or this cast fails. When nothing is checked, title colour,
        // typeface and icon colour are left as they were, so a recycled row keeps its previous
        // styling.
        int checkedPosition = ((ListView) parent).getCheckedItemPosition();
        if (checkedPosition != ListView.INVALID_POSITION) {
            // The unselected colour stays in effect for the icon of every row except the checked
            // one.
            int color = this.activity.getResources().getColor(R.color.drawer_menu_unselected_icon);
            if (position == checkedPosition) {
                color = this.activity.getResources().getColor(R.color.drawer_menu_selected_icon);
                holder.titleView.setTextColor(color);
                holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                holder.titleView.setTextColor(Color.BLACK);
                holder.titleView.setTypeface(Typeface.DEFAULT);
            }

            // recolor the icon (except entry 7) with the current color, keeping its alpha
            if ((item.getIconId() != null) && (position != 7)) {
                // The icon was just reset from its resource, so recolouring always starts from the
                // original bitmap; the cast requires that drawable to be a BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable) holder.iconView.getDrawable()).getBitmap();

                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                for (int i = 0; i < pixels.length; ++i) {
                    // Keeps each pixel's alpha and takes RGB from the colour, e.g. pixel
                    // 0x80123456 with colour 0xFF00AA00 becomes 0x8000AA00, so the icon's shape
                    // survives and only its tint changes.
                    pixels[i] = (pixels[i] & 0xFF000000) | (color & 0x00FFFFFF);
                }

                // generate the image back
                bitmap = Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

                // then substitute it in the view
                holder.iconView.setImageBitmap(bitmap);
            }
        }

        // Set on every bind because recycled rows may carry the previous entry's separator state.
        holder.separatorView.setVisibility(item.isAddSeparator() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    class DrawerViewHolder {
        TextView titleView;
        ImageView iconView;
        View separatorView;
        View layoutView;

        private DrawerViewHolder() {}
    }
}
