/*
 * A row pairing an icon-font glyph with a text label, inflated from snow_line and set up from the
 * SnowLine XML attributes; the setters change either part later. It takes every touch for itself,
 * so its children never see taps.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowSystem;
import com.alrelio.wemission.protocol.SnowIcon;

@SuppressLint("InflateParams") public class SnowLine extends LinearLayout {

	private TextView snowLineIcon;
	private TextView snowLineText;
	
	public SnowLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(LayoutInflater.from(context).inflate(R.layout.snow_line, null));
		snowLineIcon = (TextView) findViewById(R.id.snowLineIcon);
		snowLineIcon.setGravity(Gravity.CENTER);
		snowLineIcon.setTypeface(SnowSystem.getTypeface());
		snowLineText = (TextView) findViewById(R.id.snowLineText);
		snowLineText.setGravity(Gravity.CENTER);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SnowLine);
		
		// The attribute is an index into SnowIconCode; the default -1 leaves the icon text as
		// inflated.
		int iconId = typedArray.getInt(R.styleable.SnowLine_SnowLineIcon, -1);
		if(iconId != -1)
			snowLineIcon.setText(SnowIcon.SnowIconCode[iconId]);
		snowLineIcon.setTextColor(typedArray.getColor(R.styleable.SnowLine_IconColor, Color.BLACK));
		snowLineIcon.setBackgroundDrawable(typedArray.getDrawable(R.styleable.SnowLine_IconBackground));
		
		snowLineText.setText(typedArray.getString(R.styleable.SnowLine_SnowLineText));
		snowLineText.setTextColor(typedArray.getColor(R.styleable.SnowLine_TextColor, Color.BLACK));
		
		// getDimension gives pixels while setTextSize(float) takes sp, so the value is divided by
		// scaledDensity: 42 px at a scaledDensity of 3 becomes 14 sp.
		float textSize = typedArray.getDimension(R.styleable.SnowLine_SnowLineTextSize, getResources().getDimension(R.dimen.k_text_font)) / getResources().getDisplayMetrics().scaledDensity;
		snowLineText.setTextSize(textSize);
		float iconSize = typedArray.getDimension(R.styleable.SnowLine_SnowLineIconSize, 0) ;
		// An icon size of 0 means none was given, and the icon then uses the text size.
		if(iconSize == 0)
			snowLineIcon.setTextSize(textSize);
		else
			snowLineIcon.setTextSize(iconSize / getResources().getDisplayMetrics().scaledDensity);
		// The padding is divided by scaledDensity the same way and truncated: 30 px at
		// scaledDensity 3 gives a left padding of 10.
		int padding = (int)(typedArray.getDimension(R.styleable.SnowLine_DrawablePadding, getResources().getDimension(R.dimen.k_icon_padding)) / getResources().getDisplayMetrics().scaledDensity);
		snowLineText.setPadding(padding, 0, 0, 0);
		typedArray.recycle();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.i("onInterceptTouchEvent", "SnowLine:"+ev);
		// Returning true intercepts every touch event, so the row handles it in its own
		// onTouchEvent and the child views never get it; each event is also logged.
		return true;
	}
	
	public void setSnowLineText(CharSequence text){
		snowLineText.setText(text);
	}
	
	public CharSequence getSnowLineText(){
		return snowLineText.getText();
	}
	
	public void setSnowLineIcon(CharSequence text){
		snowLineIcon.setText(text);
	}
	
	public CharSequence getSnowLineIcon(){
		return snowLineIcon.getText();
	}
	
	
	public void setSnowLineTextColor(int color){
		snowLineText.setTextColor(color);
	}
	
	public void setSnowLineIconColor(int color){
		snowLineIcon.setTextColor(color);
	}
	
	public void setSnowLineIconBackgroundColor(int color){
		snowLineIcon.setBackgroundColor(color);
	}
	
	public void setSnowLineIconBackgroundDrawable(Drawable drawable){
		snowLineIcon.setBackgroundDrawable(drawable);
	}
	
}
