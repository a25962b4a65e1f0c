/*
 * Copies every setting from a Builder into final fields, so a built tip cannot change. The Builder
 * takes the context, anchor, root, text and position up front; alignment and colour are optional
 * and default to centred and black. The aligned helpers test the align code, and none of them
 * holds for a code outside 0 to 2.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tooltip's settings: the text, the anchor it points at, the root view it is shown in, its
 * position (0 above, 1 below, 3 left, 4 right), its alignment (0 center, 1 left, 2 right), the
 * offsets and the background colour. PopupPositioner places it from these.
 */
public class ToolTip {

	private final Context context;
	private final View anchorView;
	private final ViewGroup rootView;
	private final String message;
	/**
	 * One of the position codes described on the class.
	 */
	private final int position;
	private final int align;
	private final int offsetX;
	private final int offsetY;
	private final int backgroundColor;

	private ToolTip(Builder builder) {
		context = builder.context;
		anchorView = builder.anchorView;
		rootView = builder.rootView;
		message = builder.message;
		position = builder.position;
		align = builder.align;
		offsetX = builder.offsetX;
		offsetY = builder.offsetY;
		backgroundColor = builder.backgroundColor;
	}

	public Context getContext() {
		return context;
	}

	public View getAnchorView() {
		return anchorView;
	}

	public ViewGroup getRootView() {
		return rootView;
	}

	public String getMessage() {
		return message;
	}

	public int getPosition() {
		return position;
	}

	public int getAlign() {
		return align;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public boolean alignedCenter() {
		return align == 0;
	}

	public boolean alignedLeft() {
		return align == 1;
	}

	public boolean alignedRight() {
		return align == 2;
	}

	/**
	 * The constructor collects the required settings, and each setter returns the builder so calls
	 * can be chained before build.
	 */
	public static class Builder {
		private final Context context;
		private final View anchorView;
		private final ViewGroup rootView;
		private final String message;
		private final int position;
		private int align = 0;
		private int offsetX = 0;
		private int offsetY = 0;
		/**
		 * Colours are packed as ARGB, so this default is opaque black.
		 */
		private int backgroundColor = 0xFF000000;

		public Builder(Context context, View anchorView, ViewGroup rootView, String message, int position) {
			this.context = context;
			this.anchorView = anchorView;
			this.rootView = rootView;
			this.message = message;
			this.position = position;
		}

		public Builder setAlign(int align) {
			this.align = align;
			return this;
		}

		public Builder setBackgroundColor(int backgroundColor) {
			this.backgroundColor = backgroundColor;
			return this;
		}

		/**
		 * Copies the fields as they are now, so changing the builder later does not change a tip
		 * already built.
		 */
		public ToolTip build() {
			return new ToolTip(this);
		}
	}
}
