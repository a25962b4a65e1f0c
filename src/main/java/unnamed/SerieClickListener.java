/*
 * Opens the series info screen for whatever object a clicked view carries as its tag. A chapter
 * tag and a series tag each supply their series id, turned into a string, and their series title
 * as extras. A view tagged with anything else, or with nothing, does nothing, because the activity
 * is started only inside those two branches.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.melvono.bplusmangareader.activity.MangaInfoActivity;
import net.melvono.bplusmangareader.bean.ChapterInfoData;
import net.melvono.bplusmangareader.bean.SerieInfoData;

public class SerieClickListener implements View.OnClickListener {
	private final Activity activity;
	public SerieClickListener(Activity activity) {
		this.activity = activity;		
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(activity, MangaInfoActivity.class);
		if(view.getTag() instanceof ChapterInfoData){
			ChapterInfoData chapter = (ChapterInfoData) view.getTag();
			intent.putExtra("id", "" + chapter.getBatotoSerieId());
			intent.putExtra("title", chapter.getSerie());
			activity.startActivity(intent);
		}else if(view.getTag() instanceof SerieInfoData){			
			SerieInfoData serie = (SerieInfoData) view.getTag();
			intent.putExtra("id", "" + serie.getBatotoSerieId());
			intent.putExtra("title", serie.getSerie());
			activity.startActivity(intent);
		}		
	}
}
