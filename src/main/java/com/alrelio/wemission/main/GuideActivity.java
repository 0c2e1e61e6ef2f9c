/*
 * Shows the first-run welcome pages in a ViewPager with a row of dots, one per page, the dot of
 * the page in view lit. onCreate builds the pages and the dots in step from PAGES, so dot i always
 * stands for page i. onPageSelected repaints every dot and is also called once by hand for the
 * first page. The register button on the last page opens RegisterActivity and closes the guide.
 */
package com.alrelio.wemission.main;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrelio.wemission.R;
import com.alrelio.wemission.message.chat.EmojiPagerAdapter;

/**
 * First-run guide: the welcome pages with a dot for each; the last page leads to registration.
 */
public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

	private static final int[] PAGES = { R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3 };

	private final List<View> pageViews = new ArrayList<View>();
	private LinearLayout dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		dots = (LinearLayout) findViewById(R.id.ll);
		for (int i = 0; i < PAGES.length; i++) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageResource(PAGES[i]);
			View page = image;
			// Only the last page is wrapped in a FrameLayout, so the register button can sit over
			// its image at the bottom centre.
			if (i == PAGES.length - 1) {
				FrameLayout lastPage = new FrameLayout(this);
				lastPage.addView(image);
				Button register = new Button(this);
				register.setId(R.id.register);
				register.setText(R.string.register);
				register.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(GuideActivity.this, RegisterActivity.class));
						// Finishing removes the guide from the back stack, so Back from
						// registration does not return to it.
						finish();
					}
				});
				lastPage.addView(register, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
				page = lastPage;
			}
			pageViews.add(page);
			ImageView dot = new ImageView(this);
			dot.setPadding(8, 8, 8, 8);
			dots.addView(dot);
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new EmojiPagerAdapter(pageViews));
		viewPager.setOnPageChangeListener(this);
		// The pager does not report its starting page to the listener, so without this call every
		// dot would stay blank until the first swipe.
		onPageSelected(0);
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			((ImageView) dots.getChildAt(i)).setImageResource(i == position ? R.drawable.white_dot : R.drawable.dark_dot);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
