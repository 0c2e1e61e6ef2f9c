/*
 * Full-screen modal popup that shows publishing progress and then the outcome. show displays the
 * spinner with a "publishing" message. publishSuccess or publishFailed swaps in a check or cross
 * icon and matching text, waits about one second on a background thread, then dismisses and
 * reports HIDE_CODE_SUCCESS or HIDE_CODE_FAILED to the OnHideListener if one is set. Every key
 * event on the content is consumed, so the back key cannot close it early.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.protocol.SnowIcon;

public class PublishingView implements View.OnKeyListener {

	private PopupWindow popupWindow;
	private TextView parentView;
	private SnowIconView statusView;
	private TextView statusHintView;
	private View progressView;
	private OnHideListener listener;

	@SuppressLint("InflateParams")
	public PublishingView(Context context) {
		// Never added to any layout; it serves only as the parent argument for showAtLocation.
		parentView = new TextView(context);
		popupWindow = new PopupWindow(context, null, 0);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		// Focusability lets the content view receive key events, which onKey then swallows.
		popupWindow.setFocusable(true);
		View contentView = LayoutInflater.from(context).inflate(R.layout.publishing, null);
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(this);
		progressView = contentView.findViewById(R.id.progress);
		statusView = (SnowIconView) contentView.findViewById(R.id.status);
		statusHintView = (TextView) contentView.findViewById(R.id.status_hint);
		popupWindow.setContentView(contentView);
	}

	public void show() {
		popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
		// The spinner and message are reset each time, so a reused popup never starts on a
		// previous result icon.
		progressView.setVisibility(View.VISIBLE);
		statusView.setVisibility(View.GONE);
		statusHintView.setText(R.string.publishing);
	}

	public void publishSuccess() {
		progressView.setVisibility(View.GONE);
		statusView.setVisibility(View.VISIBLE);
		statusView.setIcon(SnowIcon.SnowIconEnum.SnowIconCheckmark.ordinal());
		statusHintView.setText(R.string.publish_success);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Sleeping off the UI thread keeps the result visible for about a second without
				// freezing the screen; onPostExecute then runs on the UI thread, where dismissing
				// is allowed.
				SystemClock.sleep(1000);
				return null;
			}

			protected void onPostExecute(Void result) {
				popupWindow.dismiss();
				if (listener != null) {
					listener.OnHide(OnHideListener.HIDE_CODE_SUCCESS);
				}
			};
		}.execute();
	}

	public void publishFailed() {
		progressView.setVisibility(View.GONE);
		statusView.setVisibility(View.VISIBLE);
		statusView.setIcon(SnowIcon.SnowIconEnum.SnowIconCrossmark.ordinal());
		statusHintView.setText(R.string.publish_failed);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				SystemClock.sleep(1000);
				return null;
			}

			protected void onPostExecute(Void result) {
				popupWindow.dismiss();
				if (listener != null) {
					listener.OnHide(OnHideListener.HIDE_CODE_FAILED);
				}
			};
		}.execute();
	}

	public void setOnHideListener(OnHideListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Receives which outcome the popup showed just before it was dismissed.
	 */
	public interface OnHideListener {
		int HIDE_CODE_SUCCESS = 1;
		int HIDE_CODE_FAILED = 2;

		public void OnHide(int code);
	}
}
