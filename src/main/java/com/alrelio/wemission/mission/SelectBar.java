/*
 * Shows a full-screen drop-down list below an anchor view, filled from one of three string arrays
 * chosen by a select id, and reports the tapped row to a listener. The constructor builds the
 * popup and the slide-in and slide-out animations and loads the arrays. show rebuilds the rows on
 * each call and highlights one. onClick recolors the chosen row, calls the listener and starts the
 * slide-out, and the popup is dismissed only when that animation ends.
 */
package com.alrelio.wemission.mission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.R;

public class SelectBar implements View.OnClickListener {

	/**
	 * Select ids accepted by show; each picks the types, sorts or distances array.
	 */
	public static final int SELECT_TYPE = 1;
	public static final int SELECT_SORT = 2;
	public static final int SELECT_DISTANCE = 3;

	private View selectedView;
	private View parentView;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private LinearLayout listLayout;
	private Context context;
	private Animation showAnimation, hideAnimation;
	private String[] types, sorts, distances;
	private int selectId;
	private OnSelectedListener listener;
	private int selectedBackgroundColor, selectedTextColor;

	public static interface OnSelectedListener {
		public void onSelected(int type, int position);
	}

	@SuppressLint("InflateParams")
	public SelectBar(View parentView, OnSelectedListener listener) {
		this.parentView = parentView;
		this.listener = listener;
		context = parentView.getContext();
		inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.select_bar, null);
		// The whole content view handles clicks too, so a tap outside the rows reaches onClick and
		// closes the bar.
		v.setOnClickListener(this);
		popupWindow = new PopupWindow(context, null, 0);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setContentView(v);
		popupWindow.setAnimationStyle(R.style.ios7_menu_animation);
		listLayout = (LinearLayout) v.findViewById(R.id.list);
		// Slides the list from one own height above its place down into place in 300 ms;
		// hideAnimation runs the same path upward.
		showAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF,-1,
				Animation.RELATIVE_TO_SELF, 0);
		showAnimation.setDuration(300);
		types = context.getResources().getStringArray(R.array.types);
		sorts = context.getResources().getStringArray(R.array.sorts);
		distances = context.getResources().getStringArray(R.array.distances);
		hideAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF,-1);
		hideAnimation.setDuration(300);
		// Dismissing waits for the slide-out to end, so dissmiss only starts the animation and the
		// popup goes away about 300 ms later.
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				popupWindow.dismiss();
			}
		});
		selectedBackgroundColor = Color.rgb(254, 243, 217);
		selectedTextColor = Color.rgb(176, 130, 39);
	}

	@SuppressLint("InflateParams")
	public void show(int selectId, int selectedPosition) {
		// When the bar is already open, the list is hidden while its rows are rebuilt, then made
		// visible again as the show animation starts.
		if (popupWindow.isShowing()) {
			listLayout.setVisibility(View.GONE);
		}
		this.selectId = selectId;
		String[] datas = null;
		switch (selectId) {
		case SELECT_TYPE:
			datas = types;
			break;
		case SELECT_SORT:
			datas = sorts;
			break;
		case SELECT_DISTANCE:
			datas = distances;
			break;
		}
		listLayout.removeAllViews();
		for (int i = 0; i < datas.length; i++) {
			View view = inflater.inflate(R.layout.select_item, null);
			TextView textView = (TextView) view.findViewById(R.id.name);
			textView.setText(datas[i]);
			// The row index is stored as the tag and read back in onClick as the position passed
			// to the listener.
			view.setTag(i);
			// The last row hides its divider view.
			if (i == datas.length - 1) {
				view.findViewById(R.id.fengge).setVisibility(View.GONE);
			}
			// If selectedPosition matches no row, selectedView keeps its earlier value, which is
			// null on the first show.
			if (selectedPosition == i) {
				view.setBackgroundColor(selectedBackgroundColor);
				textView.setTextColor(selectedTextColor);
				selectedView = view;
			}
			view.setOnClickListener(this);
			listLayout.addView(view);
		}
		popupWindow.showAsDropDown(parentView);
		listLayout.startAnimation(showAnimation);
		listLayout.setVisibility(View.VISIBLE);
		
	}
	
	public void dissmiss(){
		listLayout.startAnimation(hideAnimation);
	}
	public int getSelectId() {
		return selectId;
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	@Override
	public void onClick(View v) {
		int position = -1;
		// A click on the view whose id is bg leaves position at -1, so the listener gets -1 and
		// the highlighted row is unchanged.
		if (v.getId() != R.id.bg) {
			position = (Integer) v.getTag();
			v.setBackgroundColor(selectedBackgroundColor);
			TextView textView = (TextView) v.findViewById(R.id.name);
			textView.setTextColor(selectedTextColor);
			// The earlier row, if any, is set back to the normal look before the tapped row becomes
			// selectedView.
			if (selectedView != null) {
				selectedView.setBackgroundResource(R.drawable.discover_item_selector);
				textView = (TextView) selectedView.findViewById(R.id.name);
				textView.setTextColor(context.getResources().getColor(
						R.color.drak_gray_color));
			}
			selectedView = v;
		} 
		// The listener receives the select id of the latest show call, so a caller can tell which
		// array the position indexes.
		if (listener != null) {
			listener.onSelected(selectId, position);
		}
		dissmiss();
	}
}
