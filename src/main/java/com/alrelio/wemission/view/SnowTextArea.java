/*
 * A vertical list of text blocks with a thin colored divider between each pair. Blocks come from
 * the SnowTextAreaContent attribute or from addContent, and web addresses in them become purple
 * links.
 */
package com.alrelio.wemission.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;

public class SnowTextArea extends LinearLayout {

	private int textColor;
	private float textSize;
	private int lineHeight;
	private int lineColor;
	private int lineMargin;
	
	public SnowTextArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SnowTextArea);
		textColor =  typedArray.getColor(R.styleable.SnowTextArea_Text_Color, Color.BLACK);
		textSize = typedArray.getDimension(R.styleable.SnowTextArea_TextSize, getResources().getDimension(R.dimen.k_text_font)) / getResources().getDisplayMetrics().scaledDensity;

		String content = typedArray.getString(R.styleable.SnowTextArea_SnowTextAreaContent);
		if(content != null && !"".equals(content)){
			// This first block lands in an empty layout and adds no divider, which is why the
			// divider size, color and margin can be read only after it.
			addContent(content);
		}
		typedArray.recycle();
		lineHeight = context.getResources().getDimensionPixelSize(R.dimen.k_line_height);
		lineColor = context.getResources().getColor(R.color.light_line_color);
		lineMargin = context.getResources().getDimensionPixelSize(R.dimen.k_cell_padding);
	}

	public void addContent(CharSequence s){
		int count = getChildCount();
		// Children include dividers, so after two blocks there are three; any non-empty layout
		// gets a divider before the new block.
		if(count != 0){
			TextView view = new TextView(getContext());
			view.setBackgroundColor(lineColor);
			LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
			params.topMargin = lineMargin;
			params.bottomMargin = lineMargin;
			view.setLayoutParams(params);
			addView(view);
		}
		TextView textView = new TextView(getContext());
		textView.setAutoLinkMask(Linkify.WEB_URLS);
		textView.setLinkTextColor(getResources().getColor(R.color.purple_color));
		textView.setTextColor(textColor);
		textView.setTextSize(textSize);
		textView.setText(s);
		addView(textView);
	}
	
	public void removeAll(){
		// Removes blocks and dividers alike, so the next addContent starts again without a leading
		// divider.
		removeAllViews();
	}
	
}
