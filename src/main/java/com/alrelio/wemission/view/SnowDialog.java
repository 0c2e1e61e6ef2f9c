/*
 * Full-screen two-button confirmation popup built from the snow_dialog layout. The setters return
 * the dialog, so the title, content and listener can be chained before show. Either button reports
 * onOk or onCancel to the listener, if one is set, and then dismisses. All key events, back
 * included, are consumed, so the buttons are the only way to close it.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.R;

public class SnowDialog implements View.OnClickListener, View.OnKeyListener {

	private PopupWindow popupWindow;
	private TextView parentView;
	private DialogListener listener;
	private TextView titleView;
	private TextView contentView;

	@SuppressLint("InflateParams")
	public SnowDialog(Context context) {
		// A detached view whose only job is to serve as the parent argument for showAtLocation.
		parentView = new TextView(context);
		popupWindow = new PopupWindow(context, null, 0);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		View contentView = LayoutInflater.from(context).inflate(R.layout.snow_dialog, null);
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.findViewById(R.id.ok).setOnClickListener(this);
		contentView.findViewById(R.id.cancel).setOnClickListener(this);
		contentView.setOnKeyListener(this);
		titleView = (TextView) contentView.findViewById(R.id.title);
		// The field holds the content text view, while the local variable of the same name is the
		// inflated root.
		this.contentView = (TextView) contentView.findViewById(R.id.content);
		popupWindow.setContentView(contentView);
	}

	public SnowDialog setTitle(CharSequence title) {
		titleView.setText(title);
		return this;
	}

	public SnowDialog setContent(CharSequence content) {
		contentView.setText(content);
		return this;
	}

	public SnowDialog setDialogListener(DialogListener listener) {
		this.listener = listener;
		return this;
	}

	public void show() {
		popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// The clicked button is told apart by its resource id.
			switch (v.getId()) {
			case R.id.ok:
				listener.onOk();
				break;
			case R.id.cancel:
				listener.onCancel();
				break;
			}
		}
		// The popup is dismissed after any button click, whether or not a listener is set.
		popupWindow.dismiss();
	}

	public interface DialogListener {
		public void onOk();

		public void onCancel();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Swallows every key, back included, so the popup cannot be closed except by its buttons.
		return true;
	}
}
