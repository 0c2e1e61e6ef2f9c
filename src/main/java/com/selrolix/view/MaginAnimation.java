package com.selrolix.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Moves a LinearLayout child's top margin from one value to another over a duration, then tells the
 * listener.
 */
public class MaginAnimation {

	private final int fromTopMargin, toTopMargin, duration;
	private OnAnimationOverListener onAnimationOverListener;

	public MaginAnimation(int fromTopMargin, int toTopMargin, int duration) {
		this.fromTopMargin = fromTopMargin;
		this.toTopMargin = toTopMargin;
		this.duration = duration;
	}

	/**
	 * Runs asynchronously; the last frame sets exactly toTopMargin. The listener is read when the
	 * animation ends, so it may be set after this call.
	 */
	public void startAnimation(final View view) {
		// The view must sit in a LinearLayout, or this cast throws ClassCastException.
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		ValueAnimator animator = ValueAnimator.ofInt(fromTopMargin, toTopMargin).setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// One params object is changed every frame and set again, so that each frame asks
				// for a new layout pass.
				params.topMargin = (Integer) animation.getAnimatedValue();
				view.setLayoutParams(params);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The final margin is set again here because onAnimationEnd also runs after
				// cancel() or end(). The view then always stops at toTopMargin.
				params.topMargin = toTopMargin;
				view.setLayoutParams(params);
				if (onAnimationOverListener != null) {
					onAnimationOverListener.onAnimationOver();
				}
			}
		});
		animator.start();
	}

	public void setOnAnimationOverListener(OnAnimationOverListener onAnimationOverListener) {
		this.onAnimationOverListener = onAnimationOverListener;
	}

	public interface OnAnimationOverListener {
		void onAnimationOver();
	}
}
