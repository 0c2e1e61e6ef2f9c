/*
 * Wraps a PopupWindow holding the progress_window layout, shown centered on screen with its
 * spinner animation; show and dismiss start and stop the animation along with the window.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alrelio.wemission.R;

public class SnowProgressWindow{

	private PopupWindow popupWindow;
	private AnimationDrawable animationDrawable;
	private View contentView;

	@SuppressLint("InflateParams")
	public SnowProgressWindow(Context context) {
		contentView = LayoutInflater.from(context).inflate(
				R.layout.progress_window, null);
		animationDrawable = (AnimationDrawable) ((ImageView) contentView.findViewById(R.id.progress)).getDrawable();
		popupWindow = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public void show() {
		popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
		// Stopping first makes start play the animation from its first frame, even if an earlier
		// show left it running.
		animationDrawable.stop();
		animationDrawable.start();
	}

	public void dismiss() {
		animationDrawable.stop();
		popupWindow.dismiss();
	}

}
