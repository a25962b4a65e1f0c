/*
 * Reads a view's on-screen corner once, at construction; right and bottom add its size at that
 * moment.
 */
package unnamed;

import android.view.View;

/**
 * A view's rectangle on screen.
 */
class Bounds {
	final int left;
	final int top;
	final int right;
	final int bottom;

	Bounds(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		left = location[0];
		top = location[1];
		right = left + view.getWidth();
		bottom = top + view.getHeight();
	}
}
