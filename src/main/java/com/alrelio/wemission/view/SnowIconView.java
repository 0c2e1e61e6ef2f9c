/*
 * A TextView that draws one glyph from the app's icon font, picked in XML through the icon
 * attribute or in code through setIcon.
 */
package com.alrelio.wemission.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowSystem;
import com.alrelio.wemission.protocol.SnowIcon;

public class SnowIconView extends TextView {

	public SnowIconView(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(SnowSystem.getTypeface());
		setGravity(Gravity.CENTER | Gravity.CLIP_VERTICAL);
		// Errors while reading the styled attributes are printed and ignored, keeping the font and
		// gravity already set.
		try{
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SnowIconView);
			// The icon attribute is an index into SnowIconCode; -1 means none is set, and the text is
			// left as given.
			int iconIndex = array.getInt(R.styleable.SnowIconView_icon, -1);
			if(iconIndex != -1)
				setText(SnowIcon.SnowIconCode[iconIndex]);
			array.recycle();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public SnowIconView(Context context,AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public SnowIconView(Context context) {
		this(context, null,0);
	}
	
	/**
	 * The index points into SnowIconCode, the same table the XML attribute uses; an index outside
	 * it throws ArrayIndexOutOfBoundsException.
	 */
	public void setIcon(int index){
		setText(SnowIcon.SnowIconCode[index]);
	}
	
	public void setIcon(CharSequence text){
		setText(text);
	}

}
