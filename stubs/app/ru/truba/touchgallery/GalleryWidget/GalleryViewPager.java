/*
 * Stand-in for TouchGallery's GalleryViewPager (ru.truba.touchgallery): a small replacement written
 * from the app's calls. The app only uses plain ViewPager members on it, so it is a ViewPager that
 * can be inflated from XML.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GalleryViewPager extends ViewPager {

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
