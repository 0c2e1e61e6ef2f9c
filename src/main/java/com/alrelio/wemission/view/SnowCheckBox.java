/*
 * Horizontal icon-and-label view that acts as a checkable option, configured from XML attributes
 * for checked background color, icon, text and starting state. setChecked switches between the
 * checked color with white content and the normal background with gray content, and calls the
 * OnCkeckedListener only when checking. A click only ever checks the box, never unchecks it, so
 * unchecking is left to callers such as SnowCheckBoxGroup. Equality and hashing go by the view id
 * captured at init.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;

public class SnowCheckBox extends LinearLayout {

	private TextView textView;
	private SnowIconView iconView;
	private OnCkeckedListener listener;
	private Context context;
	private String text;
	private int icon;
	/**
	 * Copied from getId once at the end of init; a later setId call does not update it, and equals
	 * and hashCode use this copy.
	 */
	private int id;
	private int bgColor;
	private int contentPressedColor;

	private int checkedBgColor;
	private int contentColor;
	private boolean checked;

	public SnowCheckBox(Context context) {
		this(context, null);
	}

	public SnowCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.SnowCheckBox);
		// Falls back to purple when the checked-background attribute is absent.
		checkedBgColor = typeArray.getColor(R.styleable.SnowCheckBox_snowCheckBoxCheckedBackgroundColor, getResources().getColor(R.color.purple_color));
		// Icon code passed straight to SnowIconView.setIcon; it defaults to 0.
		icon = typeArray.getInt(R.styleable.SnowCheckBox_snowCheckBoxIcon, 0);
		text = typeArray.getString(R.styleable.SnowCheckBox_snowCheckBoxText);
		checked = typeArray.getBoolean(R.styleable.SnowCheckBox_snowCheckBoxChecked, false);
		typeArray.recycle();
		init();
	}

	@SuppressLint("InflateParams")
	private void init() {
		bgColor = getResources().getColor(R.color.background_color);
		contentColor = getResources().getColor(R.color.gray_color);
		contentPressedColor = getResources().getColor(R.color.white_color);
		this.setClickable(true);
		this.setOrientation(HORIZONTAL);
		View view = LayoutInflater.from(context).inflate(R.layout.show_check_box, null);
		this.addView(view);
		iconView = (SnowIconView) findViewById(R.id.icon);
		textView = (TextView) findViewById(R.id.text);
		iconView.setIcon(icon);
		textView.setText(text);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking a box that is already checked does nothing, so the listener is not
				// fired again.
				if (!checked) {
					setChecked(true);
				}
			}
		});
		// Applies the starting colors; no listener can be set yet, so a box checked in XML fires
		// no callback.
		setChecked(checked);
		id = getId();
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		if (this.checked) {
			SnowCheckBox.this.setBackgroundColor(checkedBgColor);
			iconView.setTextColor(contentPressedColor);
			textView.setTextColor(contentPressedColor);
			// Fires on every setChecked(true) call, even when the box was already checked.
			if (listener != null) {
				listener.onChecked(this);
			}
		} else {
			SnowCheckBox.this.setBackgroundColor(bgColor);
			iconView.setTextColor(contentColor);
			textView.setTextColor(contentColor);
		}
	}

	public void setOnCheckedListener(OnCkeckedListener listener) {
		this.listener = listener;
	}

	public OnCkeckedListener getOnCheckedListener() {
		return listener;
	}

	public boolean getChecked() {
		return checked;
	}

	// ------------------------ interface -----------------------
	public interface OnCkeckedListener {
		public void onChecked(SnowCheckBox checkBox);
	}

	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Rounds to the nearest pixel; e.g. 15 sp at a scaledDensity of 1.5 gives 22.5 + 0.5 = 23.
		return (int) (spValue * fontScale + 0.5f);
	}

	// ------------------------ override methods -----------------------
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Built from the same id that equals compares, so equal boxes hash alike.
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SnowCheckBox other = (SnowCheckBox) obj;
		// Two boxes with the same id, including both left at View.NO_ID, compare equal.
		if (id != other.id)
			return false;
		return true;
	}

}
