/*
 * Wraps every subclass screen in a RelativeLayout that holds the subclass's content view and a
 * shared head bar with a title, a back control and a right control. onCreate builds that container
 * and inflates the bar, so a subclass must call super.onCreate before setTitle, the icon setters
 * or setContentView, since all of them use those fields. Each setContentView overload passes
 * through to the three-argument one, which pushes the content down below the bar. Starting a
 * screen plays an in-transition, and both the back key and the back control close the screen
 * through exit.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.compatible.miui6.ImmersedStatusBar;
import com.alrelio.wemission.protocol.SnowIcon;

/**
 * 推荐使用的Activity基类<br>
 * 满足基本需求 1.有导航栏（默认模式）
 * 
 */
public abstract class BaseActivity extends SnowActivity {

    private static final int CWJ_HEAP_SIZE = 6291456;

    private LayoutInflater inflater;

    private TextView titleView;
    private SnowLine backView;
    private SnowLine rightView;

    private View baseBar;
    private RelativeLayout baseLayout;

    private int baseBarHight;

    protected boolean isOpenImmersedStatusBar;

    /**
     * Also copies the title into the bar's own text view. Called before onCreate, it would fail
     * because titleView is still null.
     */
    @Override
    public void setTitle(CharSequence title) {
	super.setTitle(title);
	titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
	super.setTitle(titleId);
	titleView.setText(titleId);
    }

    /**
     * GONE is used rather than INVISIBLE, so a hidden control gives up its space in the bar.
     */
    public void setBackViewVisible(boolean visible) {
	if (!visible) {
	    backView.setVisibility(View.GONE);
	} else {
	    backView.setVisibility(View.VISIBLE);
	}
    }

    public void setRightViewVisible(boolean visible) {
	if (!visible) {
	    rightView.setVisibility(View.GONE);
	} else {
	    rightView.setVisibility(View.VISIBLE);
	}
    }

    /**
     * iconId is an index into SnowIcon.SnowIconCode. Subclasses pass an enum ordinal such as
     * SnowIconCheck.ordinal(), and an index outside the array throws.
     */
    public void setRightViewIcon(int iconId) {
	rightView.setSnowLineIcon(SnowIcon.SnowIconCode[iconId]);
    }

    public void setBackViewIcon(int resId) {
	backView.setSnowLineIcon(SnowIcon.SnowIconCode[resId]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	baseLayout = new RelativeLayout(this);
	baseLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	baseLayout.setBackgroundColor(getResources().getColor(R.color.background_color));
	inflater = LayoutInflater.from(this);
	initBaseBar();
    }

    /**
     * Default action of the back control. Overrides should call super so that the screen still
     * closes.
     */
    protected void onBackViewClicked(View view) {
	exit();
    }

    /**
     * Empty by default, so the right control does nothing until a subclass overrides this.
     */
    protected void onRightViewClicked(View view) {
    }

    @SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
    private void initBaseBar() {
	baseBar = inflater.inflate(R.layout.base_activity_head_bar, null);
	titleView = (TextView) baseBar.findViewById(R.id.head);
	backView = (SnowLine) baseBar.findViewById(R.id.back);
	rightView = (SnowLine) baseBar.findViewById(R.id.right_view);
	// One listener serves both controls: the icon turns gray on press and white on release.
	// Returning false leaves the event unconsumed, so the click listener below still fires.
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		SnowLine snowLine = (SnowLine) v;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    snowLine.setSnowLineIconColor(getResources().getColor(R.color.gray_color));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		    snowLine.setSnowLineIconColor(getResources().getColor(R.color.white_color));
		}
		return false;
	    }
	};
	backView.setOnTouchListener(onTouchListener);
	rightView.setOnTouchListener(onTouchListener);
	View.OnClickListener onClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// The clicked view is compared with the two fields to choose the callback. Any other view
		// is ignored.
		if (v.equals(backView)) {
		    onBackViewClicked(v);
		} else if (v.equals(rightView)) {
		    onRightViewClicked(v);
		}
	    }
	};
	backView.setOnClickListener(onClickListener);
	rightView.setOnClickListener(onClickListener);
	// Read once here and added to the content's top margin in setContentView.
	baseBarHight = getResources().getDimensionPixelOffset(R.dimen.k_navigationBar_height);
    }

    @Override
    public void setContentView(int layoutResID) {
	setContentView(inflater.inflate(layoutResID, null), null);
    }

    @Override
    public void setContentView(View view) {
	setContentView(view, null);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
	if (params != null) {
	    view.setLayoutParams(params);
	}
	// The activity's real content is always baseLayout, and the caller's view goes inside it.
	// removeAllViews lets setContentView be called again without stacking old views.
	super.setContentView(baseLayout);
	baseLayout.removeAllViews();
	// addView gives a view without params wrap-content ones, so whether it had any is taken first.
	boolean hasParams = view.getLayoutParams() != null;
	baseLayout.addView(view);
	// Added after the content, so the bar is drawn on top of it.
	baseLayout.addView(baseBar);
	// The cast holds because addView turns any params the view carries into RelativeLayout ones.
	RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
	if (!hasParams) {
	    contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}
	// Example: with a 48 px bar and a 24 px status bar, the content's top margin grows by 72 px,
	// on top of any margin it already had.
	contentParams.topMargin += baseBarHight;
	if (ImmersedStatusBar.openImmersedStatusBar(this, false)){
		int statusBarHeight = SnowUtil.getStatusBarHeight(this);
		// The padding moves the bar's children below the status bar, which the window now draws
		// over.
		baseBar.setPadding(0, statusBarHeight, 0, 0);
		contentParams.topMargin += statusBarHeight;
	}
	view.setLayoutParams(contentParams);
    }

    /**
     * finish runs first, so the out-transition that follows replaces the default closing
     * animation.
     */
    private void exit() {
	finish();
	loadOutTransition();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	boolean consumed = false;
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    exit();
	    consumed = true;
	} else {
	    consumed = super.onKeyUp(keyCode, event);
	}
	return consumed;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
	// overridePendingTransition has to follow the start call, which is why both start methods are
	// overridden.
	super.startActivityForResult(intent, requestCode);
	loadInTransition();
    }

    @Override
    public void startActivity(Intent intent) {
	super.startActivity(intent);
	loadInTransition();
    }

    /**
     * Subclasses override these two hooks to change the animations. Each one applies to the
     * transition that was just requested.
     */
    protected void loadInTransition() {
    	overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
    }

    protected void loadOutTransition() {
    	overridePendingTransition(R.anim.background_slide_out_right, R.anim.slide_out_right);
    }

	public View getBaseBar() {
		return baseBar;
	}
}
