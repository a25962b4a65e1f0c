package unnamed;

import android.graphics.Point;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

/**
 * Computes the absolute position a popup should be placed at.
 * 
 */
class PopupPositioner {

	/**
	 * Position codes are 0 above, 1 below, 3 left and 4 right; any other value leaves the location
	 * at (0, 0) before offsets and padding are applied.
	 */
	static Point computeLocation(TextView contentView, ToolTip config) {
		Point location = new Point();

		Bounds anchor = new Bounds(config.getAnchorView());
		Bounds root = new Bounds(config.getRootView());

		// The content must be measured before any compute step, because every branch reads its
		// measured width and height to place or shrink it.
		contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		switch (config.getPosition()) {
		case 0: // above
			location = computeAbove(contentView, config, anchor, root);
			break;
		case 1: // below
			location = computeBelow(contentView, config, anchor, root);
			break;
		case 3: // left
			location = computeLeftSide(contentView, config, anchor, root);
			break;
		case 4: // right
			location = computeRightSide(contentView, config, anchor, root);
			break;
		}

		// In right-to-left layouts the configured horizontal offset is mirrored, so a positive
		// offset moves the popup left.
		location.x += LayoutUtil.isRightToLeft() ? -config.getOffsetX() : config.getOffsetX();
		location.y += config.getOffsetY();

		// The bounds are absolute, but the popup is added inside the root view's padding box, so
		// the root padding is subtracted to get parent-relative coordinates.
		location.x -= config.getRootView().getPaddingLeft();
		location.y -= config.getRootView().getPaddingTop();

		return location;
	}

	/**
	 * Places the popup flush against the anchor's right edge and vertically centred on it,
	 * narrowing it if it would pass the root's right padding edge.
	 */
	private static Point computeRightSide(TextView contentView, ToolTip config, Bounds anchor,
			Bounds root) {

		Point location = new Point();

		// set fixed position
		location.x = anchor.right;

		// make sure the entire popup is displayed within the screen. reduce
		// its size if necessary.
		shrinkToRightEdge(contentView, config.getRootView(), location, anchor, root);

		// vertical offset
		location.y = anchor.top + computeVerticalOffset(contentView, config);

		return location;
	}

	/**
	 * Places the popup so its right edge touches the anchor's left edge and vertically centred,
	 * narrowing it if it would pass the root's left padding edge.
	 */
	private static Point computeLeftSide(TextView contentView, ToolTip config, Bounds anchor,
			Bounds root) {

		Point location = new Point();

		// set fixed position
		location.x = anchor.left - contentView.getMeasuredWidth();

		// make sure the entire popup is displayed within the screen. reduce
		// its size if necessary.
		shrinkToLeftEdge(contentView, config.getRootView(), location, anchor, root);

		// vertical offset
		location.y = anchor.top + computeVerticalOffset(contentView, config);

		return location;
	}

	/**
	 * Places the popup under the anchor, aligned by the configured alignment; the y value is set
	 * last because shrinking changes only the width.
	 */
	private static Point computeBelow(TextView contentView, ToolTip config, Bounds anchor,
			Bounds root) {

		Point location = new Point();

		// horizontal offset
		location.x = anchor.left + computeHorizontalOffset(contentView, config);

		if (config.alignedCenter()) {
			limitWidthToGroup(contentView, config.getRootView(), location, root);
		} else if (config.alignedLeft()) {
			shrinkToRightAnchor(contentView, config.getRootView(), location, anchor, root);
		} else if (config.alignedRight()) {
			shrinkFromRightAnchor(contentView, config.getRootView(), location, anchor, root);
		}

		// fixed position
		location.y = anchor.bottom;

		return location;
	}

	/**
	 * The y value is set after shrinking because a narrower popup wraps onto more lines and gets
	 * taller, so the height is read after re-measuring.
	 */
	private static Point computeAbove(TextView contentView, ToolTip config, Bounds anchor,
			Bounds root) {

		Point location = new Point();

		// horizontal offset
		location.x = anchor.left + computeHorizontalOffset(contentView, config);

		if (config.alignedCenter()) {
			limitWidthToGroup(contentView, config.getRootView(), location, root);
		} else if (config.alignedLeft()) {
			shrinkToRightAnchor(contentView, config.getRootView(), location, anchor, root);
		} else if (config.alignedRight()) {
			shrinkFromRightAnchor(contentView, config.getRootView(), location, anchor, root);
		}

		// fixed position
		location.y = anchor.top - contentView.getMeasuredHeight();

		return location;
	}

	/**
	 * Makes sure the popup does not expand off the right edge of the screen.
	 */
	private static void shrinkToRightEdge(TextView contentView, ViewGroup parent, Point location,
			Bounds anchor, Bounds root) {

		LayoutParams contentParams = contentView.getLayoutParams();

		// Space between the anchor's right edge and the root's right padding edge; for example,
		// root.right 1080, padding 16 and anchor.right 900 give 164.
		int reducedWidth = (root.right - parent.getPaddingRight()) - anchor.right;

		if (location.x + contentView.getMeasuredWidth() > root.right - parent.getPaddingRight()) {
			contentParams.width = reducedWidth;
			contentParams.height = LayoutParams.WRAP_CONTENT;

			contentView.setLayoutParams(contentParams);

			measureExactWidth(contentView, contentParams.width);
		}
	}

	/**
	 * Makes sure the popup does not expand off the left edge of the screen.
	 */
	private static void shrinkToLeftEdge(TextView contentView, ViewGroup parent, Point location,
			Bounds anchor, Bounds root) {

		LayoutParams contentParams = contentView.getLayoutParams();

		int left = root.left + parent.getPaddingLeft();

		if (location.x < left) {
			// The new width fills the gap from the padding edge to the anchor, so the popup's
			// right side still meets the anchor after x moves to the edge.
			int reducedWidth = anchor.left - left;
			location.x = left;

			contentParams.width = reducedWidth;
			contentParams.height = LayoutParams.WRAP_CONTENT;

			contentView.setLayoutParams(contentParams);

			measureExactWidth(contentView, contentParams.width);
		}
	}

	/**
	 * Makes sure the popup does not expand off the left edge of the screen. This
	 * is meant to be used when you align the popup to the right edge and it
	 * expands off the screen.
	 */
	private static void shrinkFromRightAnchor(TextView contentView, ViewGroup parent,
			Point location, Bounds anchor, Bounds root) {

		LayoutParams contentParams = contentView.getLayoutParams();

		int left = root.left + parent.getPaddingLeft();

		if (location.x < left) {
			// Right alignment keeps the popup's right side on the anchor's right edge, so the
			// width runs from the left padding edge to anchor.right.
			int reducedWidth = anchor.right - left;
			location.x = left;

			contentParams.width = reducedWidth;
			contentParams.height = LayoutParams.WRAP_CONTENT;

			contentView.setLayoutParams(contentParams);

			measureExactWidth(contentView, contentParams.width);
		}
	}

	/**
	 * Makes sure the popup does not expand off the right edge of the screen.
	 * This is meant to be used when you align the popup to the left edge and it
	 * expands off the screen.
	 */
	private static void shrinkToRightAnchor(TextView contentView, ViewGroup parent, Point location,
			Bounds anchor, Bounds root) {

		LayoutParams contentParams = contentView.getLayoutParams();

		int right = root.right - parent.getPaddingRight();

		if (location.x + contentView.getMeasuredWidth() > right) {
			// Left alignment keeps x at anchor.left, so the width is cut to the space left before
			// the right padding edge.
			contentParams.width = right - anchor.left;
			contentParams.height = LayoutParams.WRAP_CONTENT;

			contentView.setLayoutParams(contentParams);

			measureExactWidth(contentView, contentParams.width);
		}
	}

	/**
	 * Limits the popup's width to the parent View that it is being added to.
	 * This is meant to be used for centered popups when they are larger than
	 * their parent container. The popup is then placed at the parent's left
	 * padding edge.
	 */
	private static void limitWidthToGroup(TextView contentView, ViewGroup parent, Point location,
			Bounds root) {

		LayoutParams contentParams = contentView.getLayoutParams();

		// Width available inside the root's padding; for example, width 1080 with 16 padding on
		// each side gives 1048.
		int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();

		if (contentView.getMeasuredWidth() > width) {
			location.x = root.left + parent.getPaddingLeft();

			contentParams.width = width;
			contentParams.height = LayoutParams.WRAP_CONTENT;

			contentView.setLayoutParams(contentParams);

			measureExactWidth(contentView, width);
		}
	}

	/**
	 * Measure based on the given exact width and wrap content height.
	 */
	private static void measureExactWidth(TextView v, int width) {

		// re-measure so the text is laid out for the new width
		int measureSpecWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		// The width is fixed, so the text wraps to it, and the height is then measured again from
		// the wrapped text.
		v.measure(measureSpecWidth, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Alignment code 0 centres the popup on the anchor and 2 right-aligns it; any other code, left
	 * alignment included, gives an offset of 0.
	 */
	private static int computeHorizontalOffset(View contentView, ToolTip config) {
		int offsetX = 0;

		// horizontal offset
		switch (config.getAlign()) {
		case 0: // center
			// Goes negative when the popup is wider than the anchor; for example, anchor 100 and
			// popup 300 give -100, so the popup sticks out 100 on each side.
			offsetX = (config.getAnchorView().getWidth() - contentView.getMeasuredWidth()) / 2;
			break;
		case 2: // right
			offsetX = config.getAnchorView().getWidth() - contentView.getMeasuredWidth();
			break;
		}

		return offsetX;
	}

	private static int computeVerticalOffset(View contentView, ToolTip config) {
		int offsetY = 0;

		// Centres the popup on the anchor vertically; for example, anchor 48 and popup 100 give
		// -26.
		offsetY = (config.getAnchorView().getHeight() - contentView.getMeasuredHeight()) / 2;

		return offsetY;
	}
}
