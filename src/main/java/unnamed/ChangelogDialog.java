/*
 * Pulls the text with an XML pull parser, writing each release's version followed by its changes
 * as bullet lines. Releases are separated by a blank line.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import net.melvono.bplusmangareader.R;

/**
 * Shows the changelog kept in an XML resource: release elements with a version attribute, each
 * holding change elements. show(true) lists every release, show(false) the newest alone.
 */
public class ChangelogDialog {

	private final Context context;
	private final int xmlRes;

	public ChangelogDialog(Context context, int xmlRes) {
		this.context = context;
		this.xmlRes = xmlRes;
	}

	String getText(boolean full) {
		StringBuilder text = new StringBuilder();
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		try {
			int releases = 0;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("release".equals(parser.getName())) {
					// The counter reaches 2 at the second release element; unless full is set, the
					// loop stops there, leaving only the first release.
					if (++releases > 1 && !full) {
						break;
					}
					text.append(text.length() > 0 ? "\n" : "").append(parser.getAttributeValue(null, "version")).append('\n');
				} else if ("change".equals(parser.getName())) {
					// nextText consumes the element's text, so the loop then continues after the
					// change element.
					text.append("• ").append(parser.nextText().trim()).append('\n');
				}
			}
		} catch (Exception e) {
			// A parse error is logged, and the text built up to that point is still shown.
			LogUtil.e("B+ Manga Reader", e.getMessage(), e);
		} finally {
			parser.close();
		}
		return text.toString();
	}

	public void show(boolean full) {
		new AlertDialog.Builder(context).setTitle(R.string.setting_changelog_title).setMessage(getText(full))
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
