/*
 * Builds a tab-like item: a round coloured icon with a caption, laid over a view of the same size,
 * whose icon background switches to a pressed colour while a finger is down. The constructor reads
 * the icon id, caption and two colours from XML attributes before calling init(), because init()
 * uses those fields to set up the children. init() adds the background view first and the inflated
 * icon-and-text layout second. It then registers this view as its own touch listener, so onTouch
 * can swap the oval fill on down and restore it on up or cancel.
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

/**
 * 任务类型项视图
 *
 */
public class MissionTypeItemView extends RelativeLayout implements View.OnTouchListener {

	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * 条目图标id
	 */
	private int iconId;
	/**
	 * 条目的文本内容
	 */
	private String text;
	/**
	 * 条目图标的颜色
	 */
	private int iconBackground;
	/**
	 * 条目图标按下的颜色
	 */
	private int iconBackgroundPressed;
	/**
	 * 条目的图标视图
	 */
	private SnowIconView iconView;

	/**
	 * 点击图标时的动画效果
	 */
	private AnimationSet pressedAnimation;
	/**
	 * 点击图标的图片视图
	 */
	private View pressedAnimationView;
	/**
	 * 取消点击图标
	 */
	private AnimationSet unAnimation;

	/**
	 * A missing icon id falls back to -1, which init() treats as no icon, and a missing colour of
	 * either kind falls back to yellow. The TypedArray is recycled before init() because nothing
	 * after this reads it.
	 */
	public MissionTypeItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MissionTypeItemView);
		iconId = typedArray.getInteger(R.styleable.MissionTypeItemView_icon_id, -1);
		text = typedArray.getString(R.styleable.MissionTypeItemView_text);
		iconBackground = typedArray.getColor(R.styleable.MissionTypeItemView_icon_background, Color.YELLOW);
		iconBackgroundPressed = typedArray.getColor(R.styleable.MissionTypeItemView_icon_background_pressed, Color.YELLOW);
		typedArray.recycle();
		init();
	}

	/**
	 * XML inflation enters here; a defStyle of 0 applies no default style attribute.
	 */
	public MissionTypeItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 初始化点击图标时的视图
	 */
	private void initPressedAnimationView() {
		// Uses the same dimension as the icon's oval, so this view matches the icon in size.
		int size = context.getResources().getDimensionPixelSize(R.dimen.mission_type_tab_size);
		pressedAnimationView = new View(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
		layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.k_cell_paddingx2);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pressedAnimationView.setBackgroundResource(R.drawable.mission_tab_background_shape);
		addView(pressedAnimationView, layoutParams);
	}

	/**
	 * 创建视图子项
	 */
	@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
	private void init() {
		// The pressed set grows its target 3.5 times about its centre while fading from half to
		// full opacity over 400 ms, and fillAfter keeps the end state. unAnimation is the exact
		// reverse: 3.5 back to 1, full back to half opacity.
		pressedAnimation = new AnimationSet(true);
		pressedAnimation.addAnimation(new ScaleAnimation(1.0f, 3.5f, 1.0f, 3.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		pressedAnimation.addAnimation(new AlphaAnimation(0.5f, 1.0f));
		pressedAnimation.setDuration(400);
		pressedAnimation.setFillAfter(true);
		pressedAnimation.setInterpolator(new AccelerateInterpolator());
		unAnimation = new AnimationSet(true);
		unAnimation.addAnimation(new ScaleAnimation(3.5f, 1.0f, 3.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		unAnimation.addAnimation(new AlphaAnimation(1.0f, 0.5f));
		unAnimation.setDuration(400);
		unAnimation.setFillAfter(true);
		unAnimation.setInterpolator(new AccelerateInterpolator());

		// Runs before the item is added, so this view is the first child and is drawn beneath the
		// icon and text.
		initPressedAnimationView();

		// Inflated with no parent, so the layout root's own params are dropped and replaced by lp,
		// which centres the item in this view.
		View view = LayoutInflater.from(context).inflate(R.layout.mission_type_item, null);
		iconView = (SnowIconView) view.findViewById(R.id.icon);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(view, lp);

		if (iconId != -1)
			iconView.setIcon(iconId);

		// Paints the icon background as an oval in the normal colour, sized by the same dimension
		// as the pressed view.
		OvalShape ovalShape = new OvalShape();
		int size = context.getResources().getDimensionPixelSize(R.dimen.mission_type_tab_size);
		ShapeDrawable drawable = new ShapeDrawable(ovalShape);
		drawable.getPaint().setColor(iconBackground);
		drawable.setIntrinsicHeight(size);
		drawable.setIntrinsicWidth(size);
		iconView.setBackgroundDrawable(drawable);
		// Searched on this whole view rather than on the inflated item, which works only because
		// the item was already added above. A null caption keeps whatever text the layout defines.
		TextView textView = (TextView) findViewById(R.id.text);
		if (text != null)
			textView.setText(text);
		// Being clickable makes this view's own touch handling claim ACTION_DOWN, so the UP or
		// CANCEL that follows still reaches onTouch and the normal colour is restored.
		setClickable(true);
		setOnTouchListener(this);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// DOWN paints the pressed colour and UP or CANCEL paints the normal one again, so a
		// cancelled press still ends in the normal colour. Other actions, such as MOVE, leave the
		// background as it is.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			OvalShape pressedOvalShape = new OvalShape();
			int pressedSize = context.getResources().getDimensionPixelSize(R.dimen.mission_type_tab_size);
			ShapeDrawable pressedDrawable = new ShapeDrawable(pressedOvalShape);
			pressedDrawable.getPaint().setColor(iconBackgroundPressed);
			pressedDrawable.setIntrinsicHeight(pressedSize);
			pressedDrawable.setIntrinsicWidth(pressedSize);
			iconView.setBackgroundDrawable(pressedDrawable);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			OvalShape normalOvalShape = new OvalShape();
			int normalSize = context.getResources().getDimensionPixelSize(R.dimen.mission_type_tab_size);
			ShapeDrawable normalDrawable = new ShapeDrawable(normalOvalShape);
			normalDrawable.getPaint().setColor(iconBackground);
			normalDrawable.setIntrinsicHeight(normalSize);
			normalDrawable.setIntrinsicWidth(normalSize);
			iconView.setBackgroundDrawable(normalDrawable);
			break;
		}

		// Returning false leaves the event unconsumed by the listener, so the view's normal touch
		// handling still runs and clicks are still delivered.
		return false;
	}

}
