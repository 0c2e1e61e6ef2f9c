/*
 * Shows a centered popup while a voice message is recorded, with an animated progress image and a
 * status line. show() resets the text to the recording state and restarts the animation.
 * updateStatus() swaps the text as the user cancels or records too briefly, and the too-short case
 * closes the popup on its own after one second. dismiss() stops the animation and closes the popup
 * at once.
 */
package com.alrelio.wemission.message.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.R;

public class ChatVoiceView {
	/**
	 * Status codes accepted by updateStatus; any other value leaves the text unchanged.
	 */
	public static final int STATUS_RECORDING = 1;
	public static final int STATUS_CANCEL_RECORD = 2;
	public static final int STATUS_TOO_SHORT = 3;

	private PopupWindow popupWindow;
	private TextView statusView;
	private AnimationDrawable animationDrawable;
	private View contentView;

	@SuppressLint("InflateParams")
	public ChatVoiceView(Context context) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		contentView = mInflater.inflate(R.layout.chat_voice_view, null);
		statusView = (TextView) contentView.findViewById(R.id.status);
		ImageView progressView = (ImageView) contentView
				.findViewById(R.id.progress);
		// The layout's progress image must hold an AnimationDrawable, or this cast throws
		// ClassCastException.
		animationDrawable = (AnimationDrawable) progressView.getDrawable();
		popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	public void show() {
		updateStatus(STATUS_RECORDING);
		popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
		// AnimationDrawable.start does nothing while already running, so stopping first makes each
		// show replay from the first frame.
		animationDrawable.stop();
		animationDrawable.start();
	}

	public void updateStatus(int status) {
		switch (status) {
		case STATUS_RECORDING:
			statusView.setText(R.string.recording);
			break;
		case STATUS_CANCEL_RECORD:
			statusView.setText(R.string.cancelrecord);
			break;
		case STATUS_TOO_SHORT:
			statusView.setText(R.string.time_a);
			// Close the popup after one second
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// The one-second wait runs on a background thread so the UI thread is not
					// blocked; the popup is then closed on the UI thread in onPostExecute.
					SystemClock.sleep(1000);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					popupWindow.dismiss();
				}
			}.execute();
			break;

		}
	}

	/**
	 * Unlike the too-short path, this closes the popup immediately and also stops the animation.
	 */
	public void dismiss() {
		animationDrawable.stop();
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}
}
