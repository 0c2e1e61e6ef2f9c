package com.alrelio.wemission.message.chat;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows the given page views, one view per page: the emoji pager's and the first-run guide's.
 */
public class EmojiPagerAdapter extends PagerAdapter {

	/**
	 * The list is used as given, not copied, so changing it later needs notifyDataSetChanged.
	 */
	private List<View> pages;

	public EmojiPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key is its own view, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key is the page view itself, so it is removed directly.
		container.removeView((View) object);
	}
}
