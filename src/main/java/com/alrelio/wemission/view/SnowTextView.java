package com.alrelio.wemission.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that tells how many characters fit within its line limit.
 */
public class SnowTextView extends TextView {

	public SnowTextView(Context context) {
		super(context);
	}

	public SnowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SnowTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Characters shown within maxLines (less any cut off by an ellipsis); the whole text while it
	 * has not been laid out yet.
	 */
	public int getCharNum() {
		Layout layout = getLayout();
		if (layout == null || layout.getLineCount() == 0) {
			return getText().length();
		}
		// A positive maxLines caps the lines counted. Otherwise, every laid-out line counts.
		int lines = getMaxLines() > 0 ? Math.min(layout.getLineCount(), getMaxLines()) : layout.getLineCount();
		// Offset where the last counted line ends, less the characters an ellipsis hides on that
		// line.
		return layout.getLineEnd(lines - 1) - layout.getEllipsisCount(lines - 1);
	}
}
