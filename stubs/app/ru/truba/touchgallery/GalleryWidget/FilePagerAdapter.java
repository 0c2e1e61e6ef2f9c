/*
 * Stand-in for TouchGallery's FilePagerAdapter (ru.truba.touchgallery): a small replacement written
 * from the app's calls. Each page shows a decoded local image file.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.List;

public class FilePagerAdapter extends BasePagerAdapter {

	public FilePagerAdapter(Context context, List<String> resources) {
		super(context, resources);
	}

	@Override
	protected void load(String resource, ImageView imageView) {
		Bitmap bitmap = BitmapFactory.decodeFile(resource);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
