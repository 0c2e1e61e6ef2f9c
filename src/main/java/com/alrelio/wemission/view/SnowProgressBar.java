/*
 * An ImageView that shows the progress_animation frames and runs them only while visible.
 */
package com.alrelio.wemission.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.alrelio.wemission.R;

public class SnowProgressBar extends ImageView {

	private AnimationDrawable animationDrawable;
	
	public SnowProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SnowProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SnowProgressBar(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		setImageResource(R.drawable.progress_animation);
		// progress_animation must be an AnimationDrawable for this cast to succeed.
		animationDrawable = (AnimationDrawable) getDrawable();
	}
	
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		switch (visibility) {
		case View.VISIBLE:
			animationDrawable.start();
			break;
		case View.INVISIBLE:
		case View.GONE:
			animationDrawable.stop();
			break;
		default:
			break;
		}
	}
}
