/*
 * Full-screen form for a free-text report, opened by Report when the user picks Other. It reads
 * the target id and service path from the Intent extras, collects up to 500 characters, and keeps
 * a live character counter. The confirm button posts {id, reason, description}, and a reply shows
 * a success tip and closes the screen. checkIntent runs in onCreate before the layout is set, so
 * leaving from there happens before init has run.
 */
package com.alrelio.wemission.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowLine;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity implements TextWatcher {
	
	/**
	 * Intent extra keys that Report also uses when starting this activity; both sides must keep
	 * the same strings.
	 */
	public final static String REPORT_ID = "reportId";
	public final static String REPORT_URL = "reportURL";

	private EditText contentEditView;
	private InputMethodManager imm;
	private TextView maxLengthView;
	private TextView currentLengthView;
	private SnowLine hintView;
	private String url;
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView and init, so if it leaves early, imm is still null; the null
		// check in onBackViewClicked covers this case.
		checkIntent();
		this.setTitle(R.string.report_title);
		this.setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconCheck.ordinal());
		this.setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconCross.ordinal());
		this.setContentView(R.layout.activity_input);
		
		init();
	}
	
	private void init(){
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		contentEditView = (EditText) findViewById(R.id.content);
		contentEditView.requestFocus();
		// The LengthFilter caps input at 500 characters, matching the " / 500" label; pasting 600
		// characters keeps only the first 500.
		contentEditView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
		contentEditView.addTextChangedListener(this);
		currentLengthView = (TextView) findViewById(R.id.current_length);
		// Starts the counter at the current text length, which is 0 for an empty field.
		currentLengthView.setText(contentEditView.getText().toString().length() + "");
		maxLengthView = (TextView) findViewById(R.id.max_length);
		maxLengthView.setText(" / 500");
		
		hintView = (SnowLine) findViewById(R.id.hint);
		hintView.setSnowLineText(getString(R.string.report_hint));
	}
	
	/**
	 * Leaves the screen when there is no Intent or when either extra is null or empty, since a
	 * report needs both a target id and a service path.
	 */
	private void checkIntent(){
		Intent intent = getIntent();
		if (intent == null){
			onBackViewClicked(null);
		} else {
			url = intent.getStringExtra(REPORT_URL);
			id = intent.getStringExtra(REPORT_ID);
			if (url == null || "".equals(url) || id == null || "".equals(id)){
				onBackViewClicked(null);
			}
		}
	}
	
	/**
	 * Sends the typed text as an Other report to the path received from Report.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onRightViewClicked(View v) {
		String description = contentEditView.getText().toString();
		// Empty text shows the hint as a tip and sends nothing.
		if (description == null || "".equals(description)){
			SnowUtil.showTips(this, R.string.report_hint);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", id);
			// reason 4 is the free-text "other" menu item
			jsonObject.put("reason", SnowType.ReportType.Other);
			jsonObject.put("description", description);
			// On any message the handler shows the success tip and closes the screen through
			// onBackViewClicked, which also hides the keyboard.
			SnowNet.postHttp(url, jsonObject, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					SnowUtil.showTips(ReportActivity.this, R.string.report_success);
					onBackViewClicked(null);
				}
			}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Exit animation that mirrors the input_comment_in enter animation set by Report.
	 */
	@Override
	protected void loadOutTransition() {
		overridePendingTransition(R.anim.no_animation, R.anim.input_comment_out);
	}
	
	/**
	 * Hides the soft keyboard before leaving so it does not stay open over the previous screen.
	 */
	@Override 
	protected void onBackViewClicked(View v) {
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		super.onBackViewClicked(v);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the length after each edit; typing "abc" into an empty field shows 3, beside the
		// fixed " / 500".
		currentLengthView.setText(s.toString().length() + "");
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

}
