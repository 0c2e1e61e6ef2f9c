/*
 * Asks for an email address, checks its shape with a regular expression, and posts it to the
 * server's password recovery call. A live counter shows the typed length against a displayed limit
 * of 100. When the server replies, the reply code becomes the activity result with the email
 * attached, the keyboard is hidden and the screen closes; backing out instead returns
 * RESULT_CANCELED. Subclasses reuse the layout and the text-change callbacks and may replace the
 * title, icons, transition and submit behavior.
 */
package com.alrelio.wemission.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgetPasswrodActivity extends BaseActivity implements
		TextWatcher {
	/**
	 * Protected so subclasses can reach the input box that this class finds and watches.
	 */
	protected EditText contentEdit;
	private TextView maxView;
	private TextView currentLengthView;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		setTitle(R.string.forget_password__);
		setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconCheck.ordinal());
		setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconCross.ordinal());
		init();
	}

	private void init() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		contentEdit = (EditText) findViewById(R.id.content);
		contentEdit.addTextChangedListener(this);
		contentEdit.requestFocus();

		currentLengthView = (TextView) findViewById(R.id.current_length);
		currentLengthView.setText("0");
		maxView = (TextView) findViewById(R.id.max_length);
		// The 100 here is display text; this class sets no filter that limits input to it.
		maxView.setText(" / 100");
	}

	@Override
	protected void loadOutTransition() {
		// Leaves with the comment-input exit animation instead of the default transition.
		overridePendingTransition(R.anim.no_animation, R.anim.input_comment_out);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Updates the counter with the whole text length on each change, not just the inserted
		// count.
		currentLengthView.setText(s.length() + "");
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	protected void onBackViewClicked(View view) {
		setResult(Activity.RESULT_CANCELED);
		// Hides the soft keyboard before closing so it does not stay up over the previous screen.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); 
		super.onBackViewClicked(view);
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onRightViewClicked(View view) {
		final String email = contentEdit.getText().toString();
		if ("".equals(email)) {
			SnowUtil.showTips(ForgetPasswrodActivity.this, R.string.input_email);
			return;
		} else {
			// Accepts a local part of letters, digits, underscore, hyphen or dot, then @, then
			// either dot-ended domain labels or a bracketed three-number prefix, and ends in 2 to
			// 4 letters or 1 to 3 digits with an optional closing bracket.
			Pattern p = Pattern
					.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
			Matcher m = p.matcher(email);

			if (!m.matches()) {
				SnowUtil.showTips(ForgetPasswrodActivity.this,
						R.string.email_format_error);
				return;
			} else {
				try {
					SnowNet.postHttp("resourceservice.svc/getPassword",
							new JSONObject().put("email", email),
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									// The server's reply code is passed through as the result
									// code, so the caller decides from it whether recovery
									// succeeded.
									ForgetPasswrodActivity.this.setResult(msg.what,
											new Intent().putExtra("email", email));
									imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); 
									// Goes straight to BaseActivity's back handling, skipping this
									// class's override so the result set just above is not
									// replaced by RESULT_CANCELED.
									ForgetPasswrodActivity.super.onBackViewClicked(null);
								}
							}, false, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
