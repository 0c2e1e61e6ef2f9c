/*
 * Grid picker over every image the media store lists on external and internal storage, returning
 * the file paths the user chooses. The list is built on the main thread. An AsyncTask then decodes
 * the thumbnails one by one and refreshes the grid after each. isLoad and threadIsRunning let
 * onDestroy stop that loop and recycle the bitmaps once it has ended. count tracks selections
 * against pickerPhotoCount. In single-pick mode the first tap returns at once; otherwise taps
 * toggle marks until the check control returns the paths under DATAS.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.protocol.SnowIcon;

import java.util.ArrayList;
import java.util.List;

public class PickerPhotoActivity extends BaseActivity {

	public static final String DATAS = "paths";
	public static final String PICKER_PHOTO_COUNT = "pickerPhotoCount";

	/**
	 * Cleared by onDestroy to stop thumbnail decoding early.
	 */
	private volatile boolean isLoad;
	/**
	 * True while the loader task runs. The cleanup in onDestroy waits for it to turn false.
	 */
	private volatile boolean threadIsRunning;
	private int pickerPhotoCount;
	private int itemWidth;
	private int itemHeight;

	private List<Pic> pics;

	private TextView promptView;

	/**
	 * Number of images currently checked. The cell click handler keeps it in step with each Pic's
	 * isChecked.
	 */
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkIntent();
		setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconCheck.ordinal());
		setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconCross.ordinal());
		setTitle(R.string.picker_photo);
		setContentView(R.layout.activity_piker_photo);
		init();
	}

	@SuppressLint("HandlerLeak")
	private void init() {
		promptView = (TextView) findViewById(R.id.prompt);
		updatePrompt();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Four columns with five paddings: left, three gaps and right. Example: a 1080 px screen
		// width and 16 px padding give (1080 - 80) / 4 = 250 px square cells.
		itemWidth = (dm.widthPixels - getResources().getDimensionPixelSize(R.dimen.k_padding) * 5) / 4;
		itemHeight = itemWidth;
		GridView picView = (GridView) findViewById(R.id.pic_view);
		pics = new ArrayList<>();
		final PickerPhotoAdapter adapter = new PickerPhotoAdapter();
		picView.setAdapter(adapter);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				threadIsRunning = true;
				isLoad = true;
				// The list is filled here, on the main thread, before the grid first reads it.
				getPicListData();
			}

			@Override
			protected Void doInBackground(Void... params) {
				for (Pic pic : pics) {
					if (!isLoad) {
						break;
					}
					// Decodes the full file, then scales and crops it to the cell size.
					pic.preView = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(pic.path), itemWidth,
							itemHeight);
					// Each finished thumbnail triggers a grid refresh, so cells fill in as they
					// become ready.
					publishProgress();
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void onPostExecute(Void result) {
				// Clearing the flag releases the waiting loop in onDestroy.
				threadIsRunning = false;
			}
		}.execute();
	}

	private void getPicListData() {
		ContentResolver cr = getContentResolver();
		// All columns and rows are fetched, but only the DATA column, the file path, is used.
		// External images come first in the list, then internal ones.
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			pics.add(new Pic(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)), false, null));
		}
		cursor.close();
		cursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			pics.add(new Pic(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)), false, null));
		}
		cursor.close();
	}

	private void updatePrompt() {
		// The format string is the two resources joined together, and it takes the current count
		// and then the maximum, for example 2 and 9.
		promptView.setText(String.format(new StringBuilder(getString(R.string.select)).append(getString(R.string.select2)).toString(), count, pickerPhotoCount));
	}

	private void checkIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			onBackViewClicked(null);
		} else {
			// A missing extra gives 1, and 0 is also raised to 1.
			pickerPhotoCount = intent.getIntExtra(PICKER_PHOTO_COUNT, 1);
			if (pickerPhotoCount == 0) {
				pickerPhotoCount = 1;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs once the screen is gone, so no cell still draws a thumbnail. Loading is stopped
		// first, then the worker waits for the loader to finish before recycling thumbnails, so a
		// bitmap is never recycled while it is being made.
		isLoad = false;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Spins until the loader's onPostExecute clears threadIsRunning.
				while (threadIsRunning) {
				}
				Bitmap bitmap;
				for (Pic pic : pics) {
					bitmap = pic.preView;
					pic.preView = null;
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
				return null;
			}
		}.execute();
	}

	@Override
	protected void onRightViewClicked(View view) {
		List<String> paths = new ArrayList<>();
		for (Pic pic : pics) {
			if (pic.isChecked) {
				paths.add(pic.path);
			}
		}
		// The result code 986 is fixed. The paths are listed in grid order, not in the order they
		// were tapped.
		setResult(986, new Intent().putExtra(DATAS, (ArrayList<String>) paths));
		onBackViewClicked(null);
	}

	@Override
	protected void loadOutTransition() {
		// Always uses the same exit pair as InputActivity's vertical style, whichever way the
		// screen was opened.
		overridePendingTransition(R.anim.no_animation, R.anim.input_comment_out);
	}

	/**
	 * One image: its file path, whether the user has marked it, and its thumbnail, which is null
	 * until decoded and again after cleanup.
	 */
	private class Pic {

		public String path;
		public boolean isChecked;
		public Bitmap preView;

		public Pic(String path, boolean isChecked, Bitmap preView) {
			this.path = path;
			this.isChecked = isChecked;
			this.preView = preView;
		}

	}

	private class PickerPhotoAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public PickerPhotoAdapter() {
			inflater = LayoutInflater.from(PickerPhotoActivity.this);
		}

		@Override
		public int getCount() {
			return pics.size();
		}

		/**
		 * Returns fixed values, because cells are bound straight from pics by position.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell keeps its size and the view array stored in its tag, so findViewById
			// runs only once per cell.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.piker_photo_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
				convertView.setTag(findViews(convertView));
			}
			bindData(convertView, pics.get(position));
			return convertView;
		}

		private void bindData(View convertView, final Pic pic) {
			View[] views = (View[]) convertView.getTag();
			ImageView preView = (ImageView) views[0];
			// Stays empty until this image's thumbnail has been decoded.
			preView.setImageBitmap(pic.preView);
			final View checkedView = views[1];
			if (pic.isChecked) {
				checkedView.setVisibility(View.VISIBLE);
			} else {
				checkedView.setVisibility(View.GONE);
			}
			// A new listener is set on every bind, because a recycled cell must act on the Pic now
			// at its position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pic.isChecked) {
						pic.isChecked = false;
						checkedView.setVisibility(View.GONE);
						count--;
						updatePrompt();
					} else {
						// Single-pick mode: the first tap checks the image and returns the result
						// at once.
						if (count == 0 && pickerPhotoCount == 1) {
							++count;
							pic.isChecked = true;
							onRightViewClicked(null);
						} else if (count < pickerPhotoCount) {
							++count;
							pic.isChecked = true;
							checkedView.setVisibility(View.VISIBLE);
							updatePrompt();
						}
					}
				}
			});
		}

		private View[] findViews(View convertView) {
			ImageView preView = (ImageView) convertView.findViewById(R.id.preview);
			View checkedView = convertView.findViewById(R.id.checked);
			return new View[] { preView, checkedView };
		}

	}

}
