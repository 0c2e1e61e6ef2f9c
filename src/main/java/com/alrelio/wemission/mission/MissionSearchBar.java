/*
 * Shows a full-screen popup holding a slide-down filter bar with two single-choice groups: sort
 * order, kept in static orderBy (1 time, 2 reward, 3 distance, 4 school), and gender, kept in
 * static genderType (0 all, 1 male, 2 female). show drops the popup below an anchor view and
 * slides the bar in; hide slides it out, and only the end of that animation dismisses the popup
 * and calls onHide. Tapping a group entry restyles its group so the chosen entry is highlighted;
 * the search button reports both selections to the OnSearchListener and then hides. The selection
 * is static, so every instance and any other reader share it, and each new instance resets it to
 * time order and all genders. Choosing school order also opens the school picker activity for a
 * result.
 */
package com.alrelio.wemission.mission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.school.SchoolActivity2;

/**
 * Static selection shared by all instances; see the overview for the value meanings.
 */
public class MissionSearchBar implements View.OnClickListener, Animation.AnimationListener {
	// 1位时间最新；2为赏金最高；3为距离最近；4为同校
	public static int orderBy = 1;
	// 0为全部；1为男；2为女
	public static int genderType = 0;

	private TextView missionTypeTimeView, missionTypeRewardView,
			missionTypeNearDistanceView, missionTypeNearSchoolView,
			genderTypeAllView, genderTypeFemaleView, genderTypeMaleView;
	private View contentView;
	private View searchBarView;
	private Button searchButton;
	private OnSearchListener listener;
	private Activity context;
	/**
	 * Slides the bar from one own-height above its spot down into place in 200 ms.
	 */
	private static final Animation SHOW_ANIMATION = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	/**
	 * Shared by all instances; hide re-points its listener at the calling instance each time.
	 */
	private static final Animation HIDE_ANIMATION;
	private int whiteColor, drakGrayColor, leftRightPadding, topBottomPadding;

	static {
		SHOW_ANIMATION.setDuration(200L);
		HIDE_ANIMATION = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f);
		HIDE_ANIMATION.setDuration(200L);
	}

	private PopupWindow popupWindow;

	@SuppressLint("InflateParams")
	public MissionSearchBar(Context context) {
		// The context must be an Activity, since this cast fails otherwise and the school picker
		// is started through it.
		this.context = (Activity) context;
		whiteColor = context.getResources().getColor(R.color.white_color);
		drakGrayColor = context.getResources().getColor(R.color.drak_gray_color);
		leftRightPadding = context.getResources().getDimensionPixelSize(
				R.dimen.k_cell_paddingx2);
		topBottomPadding = context.getResources().getDimensionPixelSize(
				R.dimen.k_cell_padding);

		contentView = LayoutInflater.from(context).inflate(
				R.layout.search_bar_view, null);
		// Sized to fill the screen so the popup's content view acts as a backdrop that hides the
		// bar when tapped.
		popupWindow = new PopupWindow(context, null, 0);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setContentView(contentView);
		popupWindow.setAnimationStyle(R.style.ios7_menu_animation);

		contentView.setOnClickListener(this);
		searchBarView = contentView.findViewById(R.id.search_bar);

		// Resets the shared static selection, so a new bar always starts at time order and all
		// genders.
		orderBy = 1;
		genderType = 0;

		searchButton = (Button) contentView.findViewById(R.id.search);
		searchButton.setOnClickListener(this);

		missionTypeTimeView = (TextView) contentView.findViewById(R.id.type_time);
		missionTypeTimeView.setOnClickListener(this);
		missionTypeRewardView = (TextView) contentView.findViewById(R.id.type_reward);
		missionTypeRewardView.setOnClickListener(this);
		missionTypeNearDistanceView = (TextView) contentView.findViewById(R.id.type_near_distance);
		missionTypeNearDistanceView.setOnClickListener(this);
		missionTypeNearSchoolView = (TextView) contentView.findViewById(R.id.type_near_school);
		missionTypeNearSchoolView.setOnClickListener(this);

		genderTypeAllView = (TextView) contentView.findViewById(R.id.type_all);
		genderTypeAllView.setOnClickListener(this);
		genderTypeFemaleView = (TextView) contentView.findViewById(R.id.type_female);
		genderTypeFemaleView.setOnClickListener(this);
		genderTypeMaleView = (TextView) contentView.findViewById(R.id.type_male);
		genderTypeMaleView.setOnClickListener(this);

		// Applies the default selection styling through the same code as a tap; no listener is set
		// yet, so no callback fires, and time order does not open any activity.
		onClick(missionTypeTimeView);
		onClick(genderTypeAllView);
	}

	public void setOnSearchListener(OnSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Stays false during the hide animation, because the popup is dismissed only when that
	 * animation ends.
	 */
	public boolean isHide() {
		return !popupWindow.isShowing();
	}

	public void show(View parent) {
		// Drops any running show or hide animation on the bar before the new one starts.
		searchBarView.clearAnimation();
		popupWindow.showAsDropDown(parent);

		// dissmiss leaves the bar GONE, so it must be made visible again before sliding in.
		searchBarView.setVisibility(View.VISIBLE);
		searchBarView.startAnimation(SHOW_ANIMATION);
		if (listener != null)
			listener.onShow();
	}

	/**
	 * Final step of hiding: the bar is set GONE, the popup closed, then onHide is called.
	 */
	private void dissmiss() {
		searchBarView.clearAnimation();
		searchBarView.setVisibility(View.GONE);
		popupWindow.dismiss();
		if (listener != null)
			listener.onHide();
	}

	/**
	 * hide only starts the slide-out. The popup stays showing, and isHide stays false, until
	 * onAnimationEnd calls dissmiss. The shared static HIDE animation's end goes to the instance
	 * that started it.
	 */
	public void hide() {
		HIDE_ANIMATION.setAnimationListener(this);
		searchBarView.clearAnimation();
		searchBarView.startAnimation(HIDE_ANIMATION);
	}

	@Override
	public void onClick(View v) {
		// contentView gets a click only from a tap on the backdrop outside the bar's own clickable
		// children.
		if (v.equals(contentView))
			hide();
		else if (v.equals(searchButton)) {
			// Reports the current static selection; the callback's first argument receives
			// orderBy.
			if (listener != null)
				listener.onSearch(orderBy, genderType);
			hide();
		} else if (v.equals(missionTypeTimeView)) {
			orderBy = 1;
			missionTypeTimeView.setTextColor(whiteColor);
			missionTypeTimeView
					.setBackgroundResource(R.drawable.search_bar_item_left_select_shape);
			missionTypeRewardView.setTextColor(drakGrayColor);
			missionTypeRewardView
					.setBackgroundResource(R.drawable.search_bar_item_center_shape);
			missionTypeNearDistanceView.setTextColor(drakGrayColor);
			missionTypeNearDistanceView
					.setBackgroundResource(R.drawable.search_bar_item_center_shape);
			missionTypeNearSchoolView.setTextColor(drakGrayColor);
			missionTypeNearSchoolView
					.setBackgroundResource(R.drawable.search_bar_item_right_shape);

			// setBackgroundResource can replace a view's padding with the drawable's own, so every
			// entry's padding is set again after the backgrounds change.
			missionTypeTimeView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeRewardView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeNearDistanceView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeNearSchoolView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
		} else if (v.equals(missionTypeRewardView)) {
			orderBy = 2;
			missionTypeTimeView.setTextColor(drakGrayColor);
			missionTypeTimeView
					.setBackgroundResource(R.drawable.search_bar_item_left_shape);
			missionTypeRewardView.setTextColor(whiteColor);
			missionTypeRewardView
					.setBackgroundResource(R.drawable.search_bar_item_center_selected_shape);
			missionTypeNearDistanceView.setTextColor(drakGrayColor);
			missionTypeNearDistanceView
					.setBackgroundResource(R.drawable.search_bar_item_center_shape);
			missionTypeNearSchoolView.setTextColor(drakGrayColor);
			missionTypeNearSchoolView
					.setBackgroundResource(R.drawable.search_bar_item_right_shape);

			missionTypeTimeView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeRewardView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeNearDistanceView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeNearSchoolView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
		} else if (v.equals(missionTypeNearDistanceView)) {
			orderBy = 3;
			missionTypeTimeView.setTextColor(drakGrayColor);
			missionTypeTimeView
					.setBackgroundResource(R.drawable.search_bar_item_left_shape);
			missionTypeRewardView.setTextColor(drakGrayColor);
			missionTypeRewardView
					.setBackgroundResource(R.drawable.search_bar_item_center_shape);
			missionTypeNearDistanceView.setTextColor(whiteColor);
			missionTypeNearDistanceView
					.setBackgroundResource(R.drawable.search_bar_item_center_selected_shape);
			missionTypeNearSchoolView.setTextColor(drakGrayColor);
			missionTypeNearSchoolView
					.setBackgroundResource(R.drawable.search_bar_item_right_shape);

			missionTypeTimeView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeRewardView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeNearDistanceView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeNearSchoolView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
		} else if (v.equals(missionTypeNearSchoolView)) {
			orderBy = 4;
			missionTypeTimeView.setTextColor(drakGrayColor);
			missionTypeTimeView
					.setBackgroundResource(R.drawable.search_bar_item_left_shape);
			missionTypeRewardView.setTextColor(drakGrayColor);
			missionTypeRewardView
					.setBackgroundResource(R.drawable.search_bar_item_center_shape);
			missionTypeNearDistanceView.setTextColor(drakGrayColor);
			missionTypeNearDistanceView
					.setBackgroundResource(R.drawable.search_bar_item_center_shape);
			missionTypeNearSchoolView.setTextColor(whiteColor);
			missionTypeNearSchoolView
					.setBackgroundResource(R.drawable.search_bar_item_right_selected_shape);

			missionTypeTimeView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeRewardView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeNearDistanceView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			missionTypeNearSchoolView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);

			// orderBy is already 4 and the bar is restyled before the picker opens; it is started
			// with the current HomeActivity.schoolID and request code 2.
			context.startActivityForResult(new Intent(context,
					SchoolActivity2.class).putExtra("schoolID",
					HomeActivity.schoolID), 2);
			context.overridePendingTransition(R.anim.input_comment_in,
					R.anim.no_animation);
		} else if (v.equals(genderTypeAllView)) {
			genderType = 0;
			genderTypeAllView.setTextColor(whiteColor);
			genderTypeAllView
					.setBackgroundResource(R.drawable.search_bar_item_left_select_shape);
			genderTypeFemaleView.setTextColor(drakGrayColor);
			genderTypeFemaleView
					.setBackgroundResource(R.drawable.search_bar_item_center_shape);
			genderTypeMaleView.setTextColor(drakGrayColor);
			genderTypeMaleView
					.setBackgroundResource(R.drawable.search_bar_item_right_shape);

			genderTypeAllView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			genderTypeFemaleView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			genderTypeMaleView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
		} else if (v.equals(genderTypeFemaleView)) {
			// Female maps to 2 and male to 1, while on screen female sits in the middle and male
			// on the right.
			genderType = 2;
			genderTypeAllView.setTextColor(drakGrayColor);
			genderTypeAllView
					.setBackgroundResource(R.drawable.search_bar_item_left_shape);
			genderTypeFemaleView.setTextColor(whiteColor);
			genderTypeFemaleView
					.setBackgroundResource(R.drawable.search_bar_item_center_selected_shape);
			genderTypeMaleView.setTextColor(drakGrayColor);
			genderTypeMaleView
					.setBackgroundResource(R.drawable.search_bar_item_right_shape);

			genderTypeAllView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			genderTypeFemaleView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			genderTypeMaleView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
		} else if (v.equals(genderTypeMaleView)) {
			genderType = 1;
			genderTypeAllView.setTextColor(drakGrayColor);
			genderTypeAllView
					.setBackgroundResource(R.drawable.search_bar_item_left_shape);
			genderTypeFemaleView.setTextColor(drakGrayColor);
			genderTypeFemaleView
					.setBackgroundResource(R.drawable.search_bar_item_center_shape);
			genderTypeMaleView.setTextColor(whiteColor);
			genderTypeMaleView
					.setBackgroundResource(R.drawable.search_bar_item_right_selected_shape);

			genderTypeAllView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			genderTypeFemaleView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			genderTypeMaleView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Only HIDE_ANIMATION has this instance as listener, so this end marks a finished slide-out
	 * and completes the hide.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		dissmiss();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * Receives search results and show or hide notifications; missionType gets the orderBy value.
	 */
	public interface OnSearchListener {
		public void onSearch(int missionType, int genderType);

		public void onShow();

		public void onHide();
	}
}
