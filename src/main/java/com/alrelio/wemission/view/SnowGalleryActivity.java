/*
 * A full-screen image pager. checkIntent reads the extras first and finishes the activity when no
 * paths are given; otherwise init builds the pager and buttons. currentItem holds the shown page
 * and is shared by the progress label, the prev/next buttons, delete visibility, saving and
 * deleting. Share copies the current image into a DCIM folder on a background task. Delete asks
 * for confirmation in a dialog, posts a removal request, and on success drops the same index from
 * paths and photoAlbums, which are kept index-aligned.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.compatible.miui6.ImmersedStatusBar;
import com.alrelio.wemission.protocol.PhotoAlbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;

import ru.truba.touchgallery.GalleryWidget.FilePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class SnowGalleryActivity extends Activity implements View.OnTouchListener, View.OnClickListener, IOS7Dialog.DialogListener {

	/**
	 * Intent extra keys. PATHS must hold a non-empty list of strings; every other extra has a
	 * default in checkIntent.
	 */
	public static final String PICTURE_NUM = "pictureNum";
	public static final String PHOTO_ALBUMS = "photoAlbums";
	public static final String USER_ID = "userID";
	public static final String IS_LOCAL_FILE = "isLocalFile";
	public static final String CURRENT_ITEM = "currentItem";
	public static final String PATHS = "paths";

	private SnowIconView backButton, shareButton, prevPhotoButton, nextPhotoButton, toListButton, deleteButton;
	private GalleryViewPager viewPager;
	private TextView progressView;

	private List<String> paths;
	private List<PhotoAlbum> photoAlbums;
	private int userID;
	private int pictureNum;
	private int currentItem;
	private boolean isLocalFile;
	private IOS7Dialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// checkIntent may call finish(), so this early return keeps init from running with null
		// paths.
		checkIntent();
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.activity_gallery);
		// When the immersive status bar is enabled, the top bar is padded by the status bar height
		// so its buttons are not drawn under it.
		if (ImmersedStatusBar.openImmersedStatusBar(this, false)) {
			int barHeight = SnowUtil.getStatusBarHeight(this);
			findViewById(R.id.top_bar).setPadding(0, barHeight, 0, 0);
		}
		init();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void init() {
		backButton = (SnowIconView) findViewById(R.id.back);
		toListButton = (SnowIconView) findViewById(R.id.to_list);
		prevPhotoButton = (SnowIconView) findViewById(R.id.prev_photo);
		nextPhotoButton = (SnowIconView) findViewById(R.id.next_photo);
		shareButton = (SnowIconView) findViewById(R.id.share);
		deleteButton = (SnowIconView) findViewById(R.id.delete);
		backButton.setOnClickListener(this);
		backButton.setOnTouchListener(this);
		toListButton.setOnClickListener(this);
		toListButton.setOnTouchListener(this);
		prevPhotoButton.setOnClickListener(this);
		prevPhotoButton.setOnTouchListener(this);
		nextPhotoButton.setOnClickListener(this);
		nextPhotoButton.setOnTouchListener(this);
		shareButton.setOnClickListener(this);
		shareButton.setOnTouchListener(this);
		deleteButton.setOnClickListener(this);
		deleteButton.setOnTouchListener(this);
		viewPager = (GalleryViewPager) findViewById(R.id.viewer);
		// Keeps one page on each side of the current page loaded.
		viewPager.setOffscreenPageLimit(1);
		PagerAdapter adapter = null;
		// Paths are read as file paths when isLocalFile is set and as URLs otherwise.
		if (isLocalFile)
			adapter = new FilePagerAdapter(this, paths);
		else
			adapter = new UrlPagerAdapter(this, paths);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentItem);
		progressView = (TextView) findViewById(R.id.progress);
		// For example, with 5 paths and currentItem 0 the label reads "1 / 5" and prev is greyed
		// and disabled. A middle index leaves both buttons as the layout set them. With a single
		// path the title string is shown instead of a count.
		if (paths.size() > 1) {
			progressView.setText((currentItem + 1) + " / " + paths.size());
			prevPhotoButton.setVisibility(View.VISIBLE);
			nextPhotoButton.setVisibility(View.VISIBLE);
			if (currentItem == 0) {
				prevPhotoButton.setEnabled(false);
				prevPhotoButton.setTextColor(getResources().getColor(R.color.drak_gray_color));
			} else if (currentItem == paths.size() - 1) {
				nextPhotoButton.setEnabled(false);
				nextPhotoButton.setTextColor(getResources().getColor(R.color.drak_gray_color));
			}
		} else {
			progressView.setText(getString(R.string.gallery_title));
		}
		// -1 is the default when no user id was passed, and the grid button appears only when one
		// was.
		if (userID != -1) {
			toListButton.setVisibility(View.VISIBLE);
		}
		showOrHideDeleteButton();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Every later action reads currentItem, so it is updated before the label and
				// buttons are refreshed.
				currentItem = position;
				progressView.setText((currentItem + 1) + " / " + paths.size());
				// The first branch also handles a single-item list, where index 0 is both first
				// and last.
				if (currentItem == 0) {
					prevPhotoButton.setEnabled(false);
					prevPhotoButton.setTextColor(getResources().getColor(R.color.drak_gray_color));
					nextPhotoButton.setEnabled(true);
					nextPhotoButton.setTextColor(getResources().getColor(R.color.white_color));
				} else if (currentItem == paths.size() - 1) {
					prevPhotoButton.setEnabled(true);
					prevPhotoButton.setTextColor(getResources().getColor(R.color.white_color));
					nextPhotoButton.setEnabled(false);
					nextPhotoButton.setTextColor(getResources().getColor(R.color.drak_gray_color));
				} else {
					prevPhotoButton.setEnabled(true);
					prevPhotoButton.setTextColor(getResources().getColor(R.color.white_color));
					nextPhotoButton.setEnabled(true);
					nextPhotoButton.setTextColor(getResources().getColor(R.color.white_color));
				}
				showOrHideDeleteButton();
			}
		});
		deleteDialog = new IOS7Dialog(this, IOS7Dialog.STYLE_SELECT);
		deleteDialog.setCancelable(false);
		deleteDialog.setPositiveButtonText(getString(R.string.delete));
		deleteDialog.setTitle(getString(R.string.delete_image_dialog_title));
		deleteDialog.setContent(getString(R.string.delete_image_dialog_content));
		deleteDialog.setDialogListener(this);
	}

	/**
	 * Delete is shown only when the given user is the logged-in user and the album entry at the
	 * same index has an Image equal to the shown path. This relies on photoAlbums being indexed
	 * like paths.
	 */
	private void showOrHideDeleteButton() {
		if (userID != -1 && userID == SnowUser.getInstance().getUserID()) {
			if (photoAlbums == null || photoAlbums.size() == 0) {
				deleteButton.setVisibility(View.GONE);
			} else {
				if (!photoAlbums.get(currentItem).Image.equals(paths.get(currentItem))) {
					deleteButton.setVisibility(View.GONE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			deleteButton.setVisibility(View.GONE);
		}
	}

	private void checkIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			exit();
		} else {
			paths = (List<String>) intent.getSerializableExtra(PATHS);
			if (paths == null || paths.size() == 0) {
				exit();
			} else {
				currentItem = intent.getIntExtra(CURRENT_ITEM, 0);
				// The index is clamped into range: with 3 paths, 7 becomes 2 and -4 becomes 0.
				if (currentItem > paths.size() - 1) {
					currentItem = paths.size() - 1;
				} else if (currentItem < 0) {
					currentItem = 0;
				}
				isLocalFile = intent.getBooleanExtra(IS_LOCAL_FILE, false);
				// userID and pictureNum default to -1 when absent, and photoAlbums may be null.
				userID = intent.getIntExtra(USER_ID, -1);
				pictureNum = intent.getIntExtra(PICTURE_NUM, -1);
				photoAlbums = (List<PhotoAlbum>) intent.getSerializableExtra(PHOTO_ALBUMS);
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key leaves with the same exit animation as exit().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.no_animation, R.anim.gallery_out);
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	private void exit() {
		finish();
		overridePendingTransition(R.anim.no_animation, R.anim.gallery_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exit();
			break;
		case R.id.to_list:
			// Opens the grid view for the same user and passes the picture count through.
			startActivity(new Intent(this, SnowGridGalleryActivity.class).putExtra(USER_ID, userID).putExtra(PICTURE_NUM, pictureNum));
			overridePendingTransition(R.anim.gallery_in, R.anim.no_animation);
			break;
		case R.id.prev_photo:
			// setCurrentItem fires onPageSelected, which updates currentItem. The end buttons are
			// disabled, so the index stays in range.
			viewPager.setCurrentItem(currentItem - 1, true);
			break;
		case R.id.next_photo:
			viewPager.setCurrentItem(currentItem + 1, true);
			break;
		case R.id.share:
			share();
			break;
		case R.id.delete:
			deleteDialog.show();
			break;
		}
	}

	private void share() {
		savePicture();
	}

	private void savePicture() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// mkdirs() result is not checked; if the folder is missing, opening the output
				// stream fails and the catch below handles it.
				File saveDir = new File(Environment.getExternalStorageDirectory(), "DCIM/weMission");
				saveDir.mkdirs();
				// The name comes from the current time in milliseconds, so repeated saves of one
				// image create separate files.
				File saveFile = new File(saveDir, System.currentTimeMillis() + ".jpg");
				String fileName = paths.get(currentItem);
				if (fileName.startsWith("http://")) {
					fileName = fileName.substring(fileName.lastIndexOf("/"));
				}
				File sourceFile = SnowMediaUtil.getSourceImagePath(fileName);
				// Local paths are used directly and override the lookup above.
				if (isLocalFile) {
					sourceFile = new File(paths.get(currentItem));
				}
				FileInputStream in = null;
				FileOutputStream out = null;
				try {
					in = new FileInputStream(sourceFile);
					out = new FileOutputStream(saveFile);
					// Copies in 8 KB chunks until read() returns -1.
					byte[] buffer = new byte[1024 * 8];
					int lengh;
					while ((lengh = in.read(buffer)) != -1) {
						out.write(buffer, 0, lengh);
					}
				} catch (Exception e) {
					// Any failure to open, read or write nulls saveFile, so null is returned and
					// onPostExecute shows nothing.
					saveFile = null;
				} finally {
					// Errors on close are ignored so that the other stream still gets closed.
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
				return saveFile == null ? null : saveFile.getAbsolutePath();
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					// The tip shows the saved path; the broadcast then asks the media scanner to
					// scan the save folder.
					SnowUtil.showTips(SnowGalleryActivity.this, String.format(getString(R.string.save_icon_success), result));
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/weMission"))));
				}
			}
		}.execute();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The cast holds because init registers this listener only on SnowIconView buttons.
		SnowIconView view = (SnowIconView) v;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			view.setTextColor(getResources().getColor(R.color.gray_color));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			view.setTextColor(getResources().getColor(R.color.white_color));
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener still fires after the
		// press colour change.
		return false;
	}

	@Override
	public void onNegativeButtonClick() {

	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onPositiveButtonClick() {
		try {
			// Sends the id of the album entry on the current page. The Handler has no explicit
			// looper, so it binds to the calling thread's looper, which is the UI thread here.
			SnowNet.postHttp("userservice.svc/removePhotoAlbum", new JSONObject().put("id", photoAlbums.get(currentItem).ID), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.i("SnowGalleryActivity", msg + "");
					// Only status 200 counts as success; any other code leaves the lists and
					// counts unchanged.
					if (msg.what == 200) {
						// Both lists lose the same index so they stay aligned for
						// showOrHideDeleteButton.
						paths.remove(currentItem);
						photoAlbums.remove(currentItem);
						// 删除成功后将保存在本地的用户数据中的图片总数修改
						SnowUser.getInstance().setImageCount(SnowUser.getInstance().getImageCount() - 1);
						SnowUser.getInstance().saveUserData();
						// Deleting the last page moves back onto the new last one.
						currentItem = Math.max(0, Math.min(currentItem, paths.size() - 1));
						// With 3 items and index 2 deleted, the size becomes 2, the index becomes
						// 1 and the label reads "2 / 2". If the list becomes empty, the index
						// becomes 0 and the activity exits.
						progressView.setText((currentItem + 1) + " / " + paths.size());
						if (paths.size() == 0) {
							exit();
						} else {
							// Tells the pager its data changed so it rebuilds its pages for the
							// shortened list.
							viewPager.getAdapter().notifyDataSetChanged();
						}
					}
				}
			}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancelable() {

	}

}
