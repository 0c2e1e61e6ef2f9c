package com.alrelio.wemission.personal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowLine;

/**
 * Entry of the e-mail address to bind, prefilled with the current one. The typed address goes back
 * to SettingActivity as the "content" extra, which posts it (again, to resend the activation mail);
 * leaving returns no Intent.
 */
public class BindEmailActivity extends BaseActivity implements TextWatcher {
	private EditText contentEdit;
	private TextView currentLengthView;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		setTitle(R.string.bind_email);
		setRightViewIcon(35);
		setBackViewIcon(36);
		init();
	}

	private void init() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		contentEdit = (EditText) findViewById(R.id.content);
		contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		contentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		currentLengthView = (TextView) findViewById(R.id.current_length);
		contentEdit.addTextChangedListener(this);
		contentEdit.setText(SnowUser.getInstance().getEmail());
		contentEdit.setSelection(contentEdit.getText().length());
		contentEdit.requestFocus();
		((TextView) findViewById(R.id.max_length)).setText(" / 100");

		// EmailStatus: 0 unbound, 1 bound but not activated, 2 activated
		SnowLine hintView = (SnowLine) findViewById(R.id.hint);
		switch (SnowUser.getInstance().getEmailStatus()) {
		case 1:
			hintView.setSnowLineText(getString(R.string.bind_email_not_actived));
			break;
		case 2:
			hintView.setSnowLineText(getString(R.string.email_has_binded));
			break;
		default:
			hintView.setSnowLineText(getString(R.string.input_email_hint));
			break;
		}
	}

	@Override
	protected void loadOutTransition() {
		overridePendingTransition(R.anim.no_animation, R.anim.input_comment_out);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
		super.onBackViewClicked(view);
	}

	@Override
	protected void onRightViewClicked(View view) {
		setResult(Activity.RESULT_OK, new Intent().putExtra("content", contentEdit.getText().toString()));
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		// The base close, so this class's back handler does not drop the result just set.
		super.onBackViewClicked(view);
	}
}
