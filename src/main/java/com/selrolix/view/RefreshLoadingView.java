/*
 * Shows a pull-to-refresh header with an arrow, a progress view and a status text. A caller drives
 * it through four states: pullToRefresh, releaseToRefresh, refreshing and normal. imageUp records
 * whether the arrow is currently turned up, so that it is only animated back down when needed. The
 * refreshing text can be replaced and is read each time refreshing is called.
 */
package com.selrolix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;

/**
 * <p>
 * ListView Header View
 * 
 */
public class RefreshLoadingView extends LinearLayout {

	private boolean imageUp;
	private View progressBar;
	private ImageView imageView;
	private TextView titleView;
	private Animation downToUpAinm;
	private Animation upToDownAnim;
	private CharSequence refreshingText;

	public RefreshLoadingView(Context context) {
		this(context, null);
	}

	public RefreshLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors end here, so a view inflated from XML is set up as well.
		downToUpAinm = AnimationUtils.loadAnimation(getContext(), R.anim.down_to_up);
		upToDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.up_to_down);
		// fillAfter keeps the arrow in the final position of the animation instead of snapping
		// back when it ends.
		downToUpAinm.setFillAfter(true);
		upToDownAnim.setFillAfter(true);
		LayoutInflater.from(context).inflate(R.layout.refresh_layout, this);
		progressBar = findViewById(R.id.refresh_layout_left_progressbar);
		imageView = (ImageView) findViewById(R.id.refresh_layout_left_arrow);
		titleView = (TextView) findViewById(R.id.refresh_layout_title);
		refreshingText = getResources().getString(
					R.string.loadding);
	}

	public void pullToRefresh() {
		// The arrow is only turned down when it is up, so repeated calls while pulling do not
		// restart the animation.
		if (imageUp) {
			imageView.startAnimation(upToDownAnim);
			imageUp = false;
		}
		titleView.setText(getResources().getString(
				R.string.pull_to_refresh));
	}

	public void releaseToRefresh() {
		// Unlike pullToRefresh, this starts the animation on every call and sets imageUp, which
		// the next pullToRefresh call reads.
		imageView.startAnimation(downToUpAinm);
		imageUp = true;
		titleView.setText(getResources().getString(
				R.string.release_to_refresh));
	}

	public void refreshing() {
		imageUp = false;
		progressBar.setVisibility(View.VISIBLE);
		titleView.setText(refreshingText);
		// Clearing the animation drops the kept fill-after state, so the arrow is back in its
		// layout orientation when normal shows it again.
		imageView.clearAnimation();
		imageView.setVisibility(View.INVISIBLE);
	}

	public void normal() {
		imageUp = false;
		imageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		titleView.setText(getResources().getString(
				R.string.pull_to_refresh));
	}
	
	/**
	 * The new text takes effect the next time refreshing runs; it does not change text that is
	 * already shown.
	 */
	public void setRefreshingText(CharSequence refreshingText){
		this.refreshingText = refreshingText;
	}
	
	public CharSequence getRefreshingText(){
		return refreshingText;
	}
}
