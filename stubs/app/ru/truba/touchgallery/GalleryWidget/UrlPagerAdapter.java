/*
 * Stand-in for TouchGallery's UrlPagerAdapter (ru.truba.touchgallery): a small replacement written
 * from the app's calls. The app passes server image ids; each page downloads the full-size picture
 * through SnowMediaUtil, which also keeps it in the source image folder.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.widget.ImageView;

import com.alrelio.wemission.common.SnowMediaUtil;

import java.util.List;

public class UrlPagerAdapter extends BasePagerAdapter {

	public UrlPagerAdapter(Context context, List<String> resources) {
		super(context, resources);
	}

	@Override
	protected void load(String resource, ImageView imageView) {
		// Only the last path segment is used as an image id, while the library's adapter downloads
		// the address itself.
		if (resource.startsWith("http://")) {
			resource = resource.substring(resource.lastIndexOf('/') + 1);
		}
		// Type 3 is the full-size source picture.
		SnowMediaUtil.loadImage(resource, 3, imageView, true);
	}
}
