/*
 * Reuses the forgot-password screen as an invitation-code form: digits only, at most 10
 * characters, with a hint line and a " / 10" counter. The parent's onCreate runs first, setting
 * the layout and calling the parent's own init, then this class's init adds the digit filter and
 * changes the counter, hint and icons. Its fields share names with the parent's and are found by
 * the same view IDs, so both refer to the same views. Submitting sends the code to the inviter
 * lookup; only a 200 reply closes the screen, and any other reply leaves it open with no tip.
 */
package com.alrelio.wemission.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowLine;

public class InvitationCodeActivity extends ForgetPasswrodActivity {
	/**
	 * Shadows the parent's field of the same name; this class reads only its own copy, which init
	 * points at the same view.
	 */
	private EditText contentEdit;
	private TextView currentLengthView;
	private TextView maxView;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.invitation_code);
		setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconCheck.ordinal());
		setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconArrowleft.ordinal());
		init();
	}

	private void init() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		contentEdit = (EditText) findViewById(R.id.content);
		contentEdit.addTextChangedListener(this);
		contentEdit.requestFocus();
		// Limits the code to 10 characters to match the " / 10" counter set below.
		contentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				10) });
		contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		currentLengthView = (TextView) findViewById(R.id.current_length);
		currentLengthView.setText(0 + "");
		maxView = (TextView) findViewById(R.id.max_length);
		maxView.setText(" / 10");

		SnowLine hintView = (SnowLine) findViewById(R.id.hint);
		hintView.setSnowLineText(getString(R.string.invitation_hint));

	}
	
	@Override
	protected void loadOutTransition() {
		overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		currentLengthView.setText(s.length() + "");
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	protected void onBackViewClicked(View view) {
		setResult(Activity.RESULT_CANCELED);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); 
		// Goes through the parent's override, which sets RESULT_CANCELED and hides the keyboard
		// once more before BaseActivity's back handling.
		super.onBackViewClicked(view);
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onRightViewClicked(View view) {
		String weiqiuID = contentEdit.getText().toString();
		if ("".equals(weiqiuID)) {
			SnowUtil.showTips(InvitationCodeActivity.this,
					R.string.invitation_hint);
			return;
		} else {
			try {
				// The code is appended to the URL path as typed; the filter and number input type
				// keep it to at most 10 digits.
				SnowNet.getHttp("userservice.svc/inviterID/" + weiqiuID, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 200) {
							// On success the screen closes through the back path, so the result
							// the caller sees is RESULT_CANCELED.
							InvitationCodeActivity.this.onBackViewClicked(null);
						}
					}
				}, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
