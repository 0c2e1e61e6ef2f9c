/*
 * Draws a clickable item: a circular colored icon with a caption, whose circle color switches
 * while a finger is down. The constructor copies the icon id, caption and two colors from XML
 * attributes into fields. init then builds two scale-and-fade animation sets, adds a sized
 * backdrop view, inflates the item layout over it and paints the icon's oval background. onTouch
 * swaps that oval between the two stored colors and lets the event go on to normal click handling.
 */
package com.alrelio.wemission.mission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.view.SnowIconView;

public class PublishMissionItemView extends RelativeLayout implements View.OnTouchListener {

	/**
	 * Normal and pressed fill colors for the oval behind the icon; both fall back to yellow when
	 * the XML leaves them unset.
	 */
	private int iconId, iconBackground, iconBackgroundPresed;
	private String text;
	private SnowIconView iconView;
	private Context mcontext;
	private AnimationSet pressedAnimation;
	private AnimationSet unAnimation;
	private View pressedAnimationView;

	/**
	 * Adds a square view of publish_mission_item_size, centered horizontally and pushed down by
	 * the padding dimension. Because init calls this before inflating the item layout, the layout
	 * is a later child and is drawn on top of this view.
	 */
	private void initPressedAnimationView() {
		int size = mcontext.getResources().getDimensionPixelSize(
				R.dimen.publish_mission_item_size);
		pressedAnimationView = new View(mcontext);
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				size, size);
		params.topMargin = mcontext.getResources().getDimensionPixelSize(
				R.dimen.k_cell_paddingx2);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pressedAnimationView
				.setBackgroundResource(R.drawable.mission_tab_background_shape);
		addView(pressedAnimationView, params);
	}

	/**
	 * Only this constructor reads the styled attributes; the two-argument form passes defStyle 0
	 * here. mcontext must be set before init runs, since init reads resources through it.
	 */
	public PublishMissionItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mcontext = context;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MissionTypeItemView);
		// -1 means no icon.
		iconId = a.getInteger(R.styleable.MissionTypeItemView_icon_id, -1);
		text = a.getString(R.styleable.MissionTypeItemView_text);
		iconBackground = a.getColor(R.styleable.MissionTypeItemView_icon_background, Color.YELLOW);
		iconBackgroundPresed = a.getColor(R.styleable.MissionTypeItemView_icon_background_pressed, Color.YELLOW);
		a.recycle();
		init();
	}

	@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
	private void init() {
		// The pressed set grows the view from 1x to 2x around its center while fading from half to
		// full opacity over 400 ms; the second set below is the exact reverse, and fillAfter keeps
		// each end state on screen.
		pressedAnimation = new AnimationSet(true);
		ScaleAnimation sa = new ScaleAnimation(1f, 2f, 1f, 2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AlphaAnimation aa = new AlphaAnimation(0.5f, 1f);
		pressedAnimation.addAnimation(sa);
		pressedAnimation.addAnimation(aa);
		pressedAnimation.setDuration(400);
		pressedAnimation.setFillAfter(true);
		pressedAnimation.setInterpolator(new AccelerateInterpolator());
		unAnimation = new AnimationSet(true);
		sa = new ScaleAnimation(2f, 1f, 2f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		aa = new AlphaAnimation(1f, 0.5f);
		unAnimation.addAnimation(sa);
		unAnimation.addAnimation(aa);
		unAnimation.setDuration(400);
		unAnimation.setFillAfter(true);
		unAnimation.setInterpolator(new AccelerateInterpolator());
		initPressedAnimationView();
		View v = LayoutInflater.from(mcontext).inflate(
				R.layout.publish_mission_item, null);
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(v, params);
		// The icon and text views can be found only after the inflated layout is added, since
		// findViewById searches this view's children.
		iconView = (SnowIconView) findViewById(R.id.icon);
		if (iconId != -1) {
			iconView.setIcon(iconId);
		}
		// The oval gets the item size as its intrinsic size so the circle matches the backdrop
		// square; onTouch rebuilds the same drawable with the other color.
		OvalShape ovalShape = new OvalShape();
		int size = mcontext.getResources().getDimensionPixelSize(
				R.dimen.publish_mission_item_size);
		ShapeDrawable shapeDrawable = new ShapeDrawable(ovalShape);
		shapeDrawable.getPaint().setColor(iconBackground);
		shapeDrawable.setIntrinsicHeight(size);
		shapeDrawable.setIntrinsicWidth(size);
		iconView.setBackgroundDrawable(shapeDrawable);
		TextView textView = (TextView) findViewById(R.id.text);
		if (text != null) {
			textView.setText(text);
		}
		setClickable(true);
		setOnTouchListener(this);
	}

	public PublishMissionItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * On a down event the icon's oval is replaced with one in the pressed color, and on up or
	 * cancel with one in the normal color, so a cancelled drag still restores the look. Returning
	 * false leaves the event unconsumed, so the view's own touch handling, and with setClickable
	 * the click, still runs.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			OvalShape ovalShape = new OvalShape();
			int size = mcontext.getResources().getDimensionPixelSize(
					R.dimen.publish_mission_item_size);
			ShapeDrawable shapeDrawable = new ShapeDrawable(ovalShape);
			shapeDrawable.getPaint().setColor(iconBackgroundPresed);
			shapeDrawable.setIntrinsicHeight(size);
			shapeDrawable.setIntrinsicWidth(size);
			iconView.setBackgroundDrawable(shapeDrawable);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			ovalShape = new OvalShape();
			size = mcontext.getResources().getDimensionPixelSize(
					R.dimen.publish_mission_item_size);
			shapeDrawable = new ShapeDrawable(ovalShape);
			shapeDrawable.getPaint().setColor(iconBackground);
			shapeDrawable.setIntrinsicHeight(size);
			shapeDrawable.setIntrinsicWidth(size);
			iconView.setBackgroundDrawable(shapeDrawable);
			break;

		default:
			break;
		}
		return false;
	}

}
