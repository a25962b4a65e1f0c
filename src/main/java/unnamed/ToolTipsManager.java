/*
 * Keeps the shown tips in a list, so that clear can remove them all. A tip's own tap and clear
 * both go through remove, which detaches the view from its parent and drops it from the list.
 */
package unnamed;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows tooltips as text views added to their root view, placed by PopupPositioner; a tap on a tip
 * or clear() removes it.
 */
public class ToolTipsManager {

	private final List<View> shown = new ArrayList<>();

	public void show(ToolTip tip) {
		final TextView view = new TextView(tip.getContext());
		view.setText(tip.getMessage());
		view.setTextColor(0xFFFFFFFF);
		view.setBackgroundColor(tip.getBackgroundColor());
		// Converts 8 dp into pixels. At density 2 this gives 16 px of padding at the sides and 8
		// px at the top and bottom.
		int padding = (int) (8 * tip.getContext().getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding / 2, padding, padding / 2);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The location is computed from the unattached view and the tip, then applied as a
		// translation after the view is added to the root.
		Point location = PopupPositioner.computeLocation(view, tip);
		tip.getRootView().addView(view);
		view.setTranslationX(location.x);
		view.setTranslationY(location.y);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remove(v);
			}
		});
		shown.add(view);
	}

	private void remove(View view) {
		// Checks the parent first, so removing a tip that is already detached does not fail.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		shown.remove(view);
	}

	public void clear() {
		// Iterates over a copy, because remove changes the list being walked.
		for (View view : new ArrayList<>(shown)) {
			remove(view);
		}
	}
}
