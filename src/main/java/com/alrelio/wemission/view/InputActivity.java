/*
 * Full-screen text editor that takes a title, a hint, an optional maximum length, initial content
 * and an animation type as extras. onCreate reads the extras first, because the back icon and the
 * exit animation depend on the animation type. It then sets the layout and wires up the views in
 * init. The counter under the field is refreshed on every text change. The right control returns
 * the text under CONTENT with result code 343, and both controls hide the keyboard before closing
 * through the base class.
 */
package com.alrelio.wemission.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.protocol.SnowIcon;

/**
 * 输入界面Activity
 *
 */
public class InputActivity extends BaseActivity implements TextWatcher {

    /**
     * Passed to setResult in place of RESULT_OK, so callers must compare the result code against
     * this constant.
     */
    public static final int RESULT_CODE = 343;

    public static final String TITLE = "title";
    public static final String HINT = "hint";
    public static final String ANIMATION_TYPE = "animationType";
    public static final String MAX_LENGTH = "maxlength";
    public static final String CONTENT = "content";

    public static final int TYPE_HORIZONTAL = 0;
    public static final int TYPE_VERTICAL = 1;

    private EditText contentEditView;
    private TextView currentLengthView;
    private TextView maxLengthView;
    private SnowLine hintView;

    private String hint;
    private int maxLengh;
    private int animationType;
    private String content;

    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	checkIntent();
	setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconCheck.ordinal());
	// The horizontal style gets a left arrow and the other style a cross, matching how each one
	// exits.
	if (animationType == TYPE_HORIZONTAL) {
	    setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconArrowleft.ordinal());
	} else {
	    setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconCross.ordinal());
	}
	setContentView(R.layout.activity_input);
	init();
    }

    private void init() {
	imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	contentEditView = (EditText) findViewById(R.id.content);
	if (content != null) {
	    contentEditView.setText(content);
	}
	// Zero, the default when the extra is absent, means no limit: no filter is set and the counter
	// shows an infinity sign. The filter is added after setText, so it restricts later edits
	// rather than the preloaded text. Example: a limit of 140 with no content shows "0 / 140".
	if (maxLengh != 0) {
	    contentEditView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLengh) });
	}
	contentEditView.requestFocus();
	contentEditView.addTextChangedListener(this);
	currentLengthView = (TextView) findViewById(R.id.current_length);
	// The starting count includes any preloaded content.
	currentLengthView.setText(String.valueOf(contentEditView.getText().toString().length()));
	maxLengthView = (TextView) findViewById(R.id.max_length);
	if (maxLengh != 0) {
	    maxLengthView.setText(" / " + maxLengh);
	} else {
	    maxLengthView.setText(" / \u221e");
	}
	hintView = (SnowLine) findViewById(R.id.hint);
	hintView.setSnowLineText(hint);
    }

    @Override
    protected void onRightViewClicked(View view) {
	// The text is read when the check control is tapped. onBackViewClicked then hides the keyboard
	// and closes the screen.
	setResult(RESULT_CODE, new Intent().putExtra(CONTENT, contentEditView.getText().toString()));
	onBackViewClicked(view);
    }

    @Override
    protected void onBackViewClicked(View view) {
	// checkIntent may close the screen before init has obtained the input method manager
	if (imm != null) {
	    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	super.onBackViewClicked(view);
    }

    /**
     * An empty title or hint starts closing the screen, but reading continues, so the other fields
     * still get their values.
     */
    private void checkIntent() {
	Intent intent = getIntent();
	String title = intent.getStringExtra(TITLE);
	if (title == null || "".equals(title)) {
	    onBackViewClicked(null);
	}
	setTitle(title);
	String hint = intent.getStringExtra(HINT);
	if (hint == null || "".equals(hint)) {
	    onBackViewClicked(null);
	}
	// A missing extra defaults to the horizontal style.
	animationType = intent.getIntExtra(ANIMATION_TYPE, TYPE_HORIZONTAL);
	this.hint = hint;
	maxLengh = intent.getIntExtra(MAX_LENGTH, 0);
	content = intent.getStringExtra(CONTENT);
    }

    @Override
    protected void loadOutTransition() {
	// The non-horizontal style swaps the base slide for its own exit animation pair.
	if (animationType == TYPE_HORIZONTAL) {
	    super.loadOutTransition();
	} else {
	    overridePendingTransition(R.anim.no_animation, R.anim.input_comment_out);
	}
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
	// Counts the characters of the whole text. For example, typing "abc" shows 3.
	currentLengthView.setText(String.valueOf(s.toString().length()));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
