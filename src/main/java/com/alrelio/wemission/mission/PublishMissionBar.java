/*
 * Shows a full-screen popup under an anchor view whose content slides down from above, letting the
 * user pick one mission category, which is reported through OnSelectedListener. show() opens the
 * popup and starts the slide-in. dismiss() only starts the slide-out; the popup itself closes when
 * that animation ends. Every click, including one on the root view, first dismisses the bar and
 * then, if a listener is set, reports the chosen category.
 */
package com.alrelio.wemission.mission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowType;

/**
 * 任务类别选择栏
 * 
 */
public class PublishMissionBar implements View.OnClickListener {

	private Context context;
	private View parentView;
	private PopupWindow popupWindow;
	private View animationView;
	private Animation showAnimation, hideAnimation;
	private OnSelectedListener listener;

	@SuppressLint("InflateParams")
	public PublishMissionBar(View anchor) {
		parentView = anchor;
		context = anchor.getContext();
		// Filling the parent in both directions makes the popup cover the area below the anchor,
		// so taps outside the category buttons land on the root view.
		popupWindow = new PopupWindow(context, null, 0);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.ios7_menu_animation);

		View view = LayoutInflater.from(context).inflate(R.layout.piublish_mission_bar, null);
		view.setOnClickListener(this);
		animationView = view.findViewById(R.id.content);
		popupWindow.setContentView(view);
		// Offsets are fractions of the content's own height: 0 to -1.0 becomes a slide in from
		// just above its place. The hide animation runs from 0 back to -1.0, and each lasts 300
		// ms.
		showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showAnimation.setDuration(300);
		hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		hideAnimation.setDuration(300);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// The popup is closed here rather than in dismiss(), so the slide-out is seen first;
			// isShowing() stays true until this runs.
			@Override
			public void onAnimationEnd(Animation animation) {
				popupWindow.dismiss();
			}
		});

		view.findViewById(R.id.help).setOnClickListener(this);
		view.findViewById(R.id.market).setOnClickListener(this);
		view.findViewById(R.id.study).setOnClickListener(this);
		view.findViewById(R.id.activity).setOnClickListener(this);
		view.findViewById(R.id.job).setOnClickListener(this);
	}

	/**
	 * Only one listener is kept; a later call replaces it, and null turns reporting off.
	 */
	public void setOnSelectedListener(OnSelectedListener listener) {
		this.listener = listener;
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void show() {
		popupWindow.showAsDropDown(parentView);
		animationView.startAnimation(showAnimation);
		animationView.setVisibility(View.VISIBLE);
	}

	public void dismiss() {
		animationView.startAnimation(hideAnimation);
		animationView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The bar closes on every click, even with no listener set or an id the switch does not
		// handle.
		dismiss();
		if (listener != null)
			switch (v.getId()) {
			// -1 reports that no category was picked.
			case R.id.bg:
				listener.onSelected(-1);
				break;
			case R.id.help:
				listener.onSelected(SnowType.MissionCategory.Help);
				break;
			case R.id.market:
				listener.onSelected(SnowType.MissionCategory.Market);
				break;
			case R.id.study:
				listener.onSelected(SnowType.MissionCategory.Study);
				break;
			case R.id.activity:
				listener.onSelected(SnowType.MissionCategory.Activity);
				break;
			case R.id.job:
				listener.onSelected(SnowType.MissionCategory.Job);
				break;
			}
	}

	public interface OnSelectedListener {
		public void onSelected(int id);
	}

}
