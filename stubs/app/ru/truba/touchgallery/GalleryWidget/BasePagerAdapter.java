/*
 * Stand-in for TouchGallery's BasePagerAdapter (ru.truba.touchgallery): a small replacement written
 * from the app's calls. One ImageView page per entry of the caller's live list.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrelio.wemission.R;

import java.util.List;

abstract class BasePagerAdapter extends PagerAdapter {

	protected final Context context;
	protected final List<String> resources;

	BasePagerAdapter(Context context, List<String> resources) {
		this.context = context;
		this.resources = resources;
	}

	/** Shows the entry in the page's view; no_photo stays when it cannot be shown. */
	protected abstract void load(String resource, ImageView imageView);

	@Override
	public int getCount() {
		return resources.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A plain ImageView, without the pinch-zoom the library's pages have.
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(R.drawable.no_photo);
		load(resources.get(position), imageView);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** Pages are rebuilt on every change, so a removed entry leaves no page behind. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
