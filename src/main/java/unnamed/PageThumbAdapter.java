/*
 * Binds a list of image files to a list view, with one row per page showing its 1-based number and
 * a thumbnail decoded straight from the file. Rows are recycled through a holder kept in each
 * row's tag. The image view's own tag records which file it currently shows, so the decode is
 * skipped when a recycled row already displays the same page.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.melvono.bplusmangareader.R;

public class PageThumbAdapter extends BaseAdapter{

	private final Activity activity;
	private final List<File> files;

	public PageThumbAdapter(Activity activity, List<File> files) {
		this.activity = activity;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the File's hash, so two positions holding equal File objects share an
		// id.
		return files.get(position).hashCode();
	}

	public List<File> getList() {
		return files;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		final ThumbHolder holder;
		if (row == null){
			row = inflater.inflate(R.layout.listview_thumb_row, parent, false);			
			holder = new ThumbHolder();
			holder.pageText = (TextView) row.findViewById(R.id.pageText);
			holder.thumbImage = (ImageView) row.findViewById(R.id.thumbImage);
			row.setTag(holder);
		}else 
			holder = (ThumbHolder) row.getTag();		

		File page = files.get(position);
		// Position 0 is shown as page 1.
		int pageNr = position + 1;
		holder.pageText.setText(pageNr + "");
		// Decoding runs only when the image view is empty or holds a different file.
		if(holder.thumbImage.getTag() == null || !holder.thumbImage.getTag().equals(page)){
			FileInputStream inputStream = null;
			try{
				inputStream = new FileInputStream(page);
				Bitmap pageBitmap = BitmapFactory.decodeStream(inputStream);
				holder.thumbImage.setImageBitmap(pageBitmap);
				holder.thumbImage.setTag(page);
			}catch(FileNotFoundException ex){
				// A missing file clears both the image and its tag, so the next bind of this row
				// tries the decode again.
				holder.thumbImage.setImageBitmap(null);
				holder.thumbImage.setTag(null);
				return row;
			}finally{
				if(inputStream !=null)
					try {
						inputStream.close();
					} catch (IOException e) {
					}
			}
		}
		return row;
	}
	
	class ThumbHolder{
		TextView pageText;
		ImageView thumbImage;
	}	
}
