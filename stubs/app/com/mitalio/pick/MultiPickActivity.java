/*
 * Stand-in for the multiple image picker library (com.mitalio.pick): a small replacement written
 * from the app's calls. Answers Action.ACTION_MULTIPLE_PICK: shows the device's images in the
 * app's gallery / gallery_item layouts, lets up to the int extra "max_count" be ticked, and
 * returns their file paths as the String[] extra "all_path". Back returns no data.
 */
package com.mitalio.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alrelio.wemission.R;

import java.util.ArrayList;
import java.util.List;

public class MultiPickActivity extends Activity {

	private static final String MAX_COUNT = "max_count", ALL_PATH = "all_path";

	private final List<String> paths = new ArrayList<>();
	private final List<String> selected = new ArrayList<>();
	private final LruCache<String, Bitmap> thumbnails = new LruCache<>(60);
	private int maxCount, thumbnailSize;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		maxCount = Math.max(1, getIntent().getIntExtra(MAX_COUNT, 1));
		thumbnailSize = getResources().getDisplayMetrics().widthPixels / 3;
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getString(0) != null) {
					paths.add(cursor.getString(0));
				}
			}
			cursor.close();
		}
		GridView grid = (GridView) findViewById(R.id.gridGallery);
		findViewById(R.id.imgNoMedia).setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
		grid.setVisibility(paths.isEmpty() ? View.GONE : View.VISIBLE);
		adapter = new PickAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = paths.get(position);
				if (!selected.remove(path) && selected.size() < maxCount) {
					selected.add(path);
				}
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.btnGalleryOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selected.isEmpty()) {
					setResult(RESULT_OK, new Intent().putExtra(ALL_PATH, selected.toArray(new String[selected.size()])));
				}
				finish();
			}
		});
	}

	private class PickAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
			}
			final String path = paths.get(position);
			final ImageView image = (ImageView) convertView.findViewById(R.id.imgQueue);
			convertView.findViewById(R.id.imgQueueMultiSelected).setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
			image.setTag(path);
			Bitmap cached = thumbnails.get(path);
			image.setImageBitmap(cached);
			if (cached == null) {
				new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						return decodeThumbnail(path);
					}

					@Override
					protected void onPostExecute(Bitmap bitmap) {
						if (bitmap != null) {
							thumbnails.put(path, bitmap);
							if (path.equals(image.getTag())) {
								image.setImageBitmap(bitmap);
							}
						}
					}
				}.execute();
			}
			return convertView;
		}
	}

	/** Decodes the file at a power-of-two scale no smaller than a grid cell. */
	private Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= thumbnailSize
				&& options.outHeight / (options.inSampleSize * 2) >= thumbnailSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
