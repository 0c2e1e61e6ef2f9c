/*
 * Shows a user's album photos full screen in a swipeable pager. It starts from a list and a total
 * count passed in the launching Intent, and fetches further entries from the server when the user
 * reaches the last loaded photo. checkIntent must run before init, which builds datas and the
 * parallel paths list that the UrlPagerAdapter displays, so every change to datas is followed by
 * refreshPaths and notifyDataSetChanged. currentItem is shared by the title, the prev/next
 * buttons, saving and deletion. A short tap on the photo area toggles both bars through a delayed
 * handler message, and the owner can delete the current photo after confirming a dialog.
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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.compatible.miui6.ImmersedStatusBar;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.protocol.PhotoAlbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class AlbumGalleryActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener, IOS7Dialog.DialogListener {
	// Extra keys read by checkIntent; USER_ID and PICTURE_NUM are also forwarded when switching to
	// SnowGridGalleryActivity.
	public static final String USER_ID = "userID";
	public static final String INIT_DATAS = "initDatas";
	public static final String PICTURE_NUM = "pictureNum";
	public static final String CURRENT_ITEM = "currentItem";
	// Each bar slides by its own height: hiding moves the bottom bar down by one full height (1)
	// and the top bar up by one (-1), and the SHOW variants run the reverse; all four get 500 ms
	// in the static block below.
	public static final Animation HIDE_BOTTOM_BAR_ANIMATION = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
	public static final Animation SHOW_BOTTOM_BAR_ANIMATION = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
	public static final Animation HIDE_TOP_BAR_ANIMATION = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
	public static final Animation SHOW_TOP_BAR_ANIMATION = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);

	static {
		HIDE_BOTTOM_BAR_ANIMATION.setDuration(500);
		SHOW_BOTTOM_BAR_ANIMATION.setDuration(500);
		HIDE_TOP_BAR_ANIMATION.setDuration(500);
		SHOW_TOP_BAR_ANIMATION.setDuration(500);
	}

	private View topBar;
	private TextView titleView;
	private TextView contentTextView;
	private View bottomBar;
	private SnowIconView backButton;
	private SnowIconView toListButton;
	private SnowIconView prevPhotoButton;
	private SnowIconView nextPhotoButton;
	private SnowIconView shareButton;
	private SnowIconView deleteButton;
	private GalleryViewPager viewPager;
	// Image locations in the same order as datas, index for index; the adapter was built on this
	// list object, so refreshPaths clears and refills it in place instead of replacing it.
	private List<String> paths;
	private List<PhotoAlbum> datas;

	private PagerAdapter adapter;
	// Total photos in the album, which can exceed datas.size() while entries are still unloaded;
	// it is the title's denominator and the limit for fetching more.
	private int pictureNum;
	private int currentItem;
	private Handler showOrHideHandler;
	// Zero means no tap is in progress; it is set on a press and cleared by movement, a second
	// press or the toggle handler.
	private long downTime;
	private float downX, downY;
	private int userID;
	// Lets only one album request run at a time; the response handler clears it whatever the
	// result code.
	private boolean isGetPhotoAlbumsFormServer;
	private IOS7Dialog deleteDialog;
	private List<PhotoAlbum> initDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkIntent();
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.activity_album_gallery);
		if (ImmersedStatusBar.openImmersedStatusBar(this, false)) {
			int statusBarHeight = SnowUtil.getStatusBarHeight(this);
			findViewById(R.id.top_bar).setPadding(0, statusBarHeight, 0, 0);
		}
		init();
	}

	// A press records its time and position, and moving more than 10 px in either axis cancels the
	// tap. A release within 300 ms of the press schedules the toggle 300 ms later, so a press at t
	// and release at t+200 toggles at t+500. A new press before then finds downTime still set and
	// removes the pending message 200. Events are always passed on to super, so the pager still
	// swipes and zooms.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Raw Y minus the status bar height puts the touch in the same frame as the bar and text
		// bounds, so only touches on the photo area between the top bar and the caption can toggle
		// the bars.
		float y = ev.getRawY() - SnowUtil.getStatusBarHeight(this);
		if (y > topBar.getBottom() && y < contentTextView.getTop()) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					if (downTime != 0) {
						downTime = 0;
						downX = 0;
						downY = 0;
						showOrHideHandler.removeMessages(200);
					} else {
						downTime = System.currentTimeMillis();
						downX = ev.getX();
						downY = ev.getY();
					}
				}
					break;
				case MotionEvent.ACTION_MOVE: {
					if (Math.abs(ev.getX() - downX) > 10 || Math.abs(ev.getY() - downY) > 10) {
						downTime = 0;
						downX = 0;
						downY = 0;
					}
				}
					break;
				case MotionEvent.ACTION_UP: {
					if ((System.currentTimeMillis() - downTime) <= 300) {
						showOrHideHandler.sendEmptyMessageDelayed(200, 300);
					}
				}
					break;
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	// Each button gets both listeners: onTouch recolors it while pressed and onClick acts. Delete
	// appears only when the album belongs to the logged-in user. Prev/next appear only for more
	// than one picture, with the end button disabled; with 5 pictures and currentItem 4, next is
	// greyed out.
	private void init() {
		this.datas = new ArrayList<>();
		this.datas.addAll(initDatas);
		paths = new ArrayList<>();
		titleView = (TextView) findViewById(R.id.progress);
		contentTextView = (TextView) findViewById(R.id.content_text);
		viewPager = (GalleryViewPager) findViewById(R.id.viewer);
		topBar = findViewById(R.id.top_bar);
		bottomBar = findViewById(R.id.bottom_bar);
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
		if (userID == SnowUser.getInstance().getUserID()) {
			deleteButton.setVisibility(View.VISIBLE);
		}
		if (pictureNum > 1) {
			prevPhotoButton.setVisibility(View.VISIBLE);
			nextPhotoButton.setVisibility(View.VISIBLE);
			if (currentItem == 0) {
				prevPhotoButton.setEnabled(false);
				prevPhotoButton.setTextColor(getResources().getColor(R.color.drak_gray_color));
			} else if (currentItem == pictureNum - 1) {
				nextPhotoButton.setEnabled(false);
				nextPhotoButton.setTextColor(getResources().getColor(R.color.drak_gray_color));
			}
		}
		viewPager.setOffscreenPageLimit(1);
		refreshTitle();
		refreshPaths();
		adapter = new UrlPagerAdapter(this, this.paths);
		viewPager.setAdapter(adapter);
		// The page listener is attached after this call, so the starting position does not run
		// onPageSelected; refreshTitle was called directly instead.
		viewPager.setCurrentItem(currentItem);
		viewPager.setOnPageChangeListener(this);
		// Toggles both bars based on the top bar's current visibility, then clears downTime so the
		// next press starts a fresh tap.
		showOrHideHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (topBar.getVisibility() == View.VISIBLE) {
					topBar.startAnimation(HIDE_TOP_BAR_ANIMATION);
					bottomBar.startAnimation(HIDE_BOTTOM_BAR_ANIMATION);
					topBar.setVisibility(View.GONE);
					bottomBar.setVisibility(View.GONE);
				} else {
					topBar.startAnimation(SHOW_TOP_BAR_ANIMATION);
					bottomBar.startAnimation(SHOW_BOTTOM_BAR_ANIMATION);
					topBar.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.VISIBLE);
				}
				downTime = 0;
			}
		};

		// The dialog cannot be dismissed by cancelling; its positive button leads to
		// onPositiveButtonClick.
		this.deleteDialog = new IOS7Dialog(this, IOS7Dialog.STYLE_SELECT);
		this.deleteDialog.setCancelable(false);
		this.deleteDialog.setPositiveButtonText(getString(R.string.delete));
		this.deleteDialog.setTitle(getString(R.string.delete_image_dialog_title));
		this.deleteDialog.setContent(getString(R.string.delete_image_dialog_content));
		this.deleteDialog.setDialogListener(this);
	}

	// Rebuilds paths from datas in order, keeping the two lists aligned by index.
	private void refreshPaths() {
		this.paths.clear();
		for (PhotoAlbum photoAlbum : datas) {
			paths.add(photoAlbum.Image);
		}
	}

	// The title is one-based: currentItem 2 of 10 shows "3 / 10". An index outside datas ends the
	// activity. An empty or null caption hides the text view, and any other caption is passed
	// through FaceConversionUtil before being shown.
	private void refreshTitle() {
		titleView.setText(String.valueOf(currentItem + 1) + " / " + pictureNum);
		String content = "";
		try {
			content = this.datas.get(currentItem).Content;
		} catch (IndexOutOfBoundsException e) {
			exit();
		}
		if (content == null || "".equals(content)) {
			contentTextView.setText("");
			contentTextView.setVisibility(View.GONE);

		} else {
			contentTextView.setText(FaceConversionUtil.getInstace().getExpressionString(this, content));
			contentTextView.setVisibility(View.VISIBLE);
		}
	}

	// The last loaded item's Serial serves as the cursor: for user 12 whose last entry has Serial
	// 40, the request path ends in "getPhotoAlbum/12-40". On result 200, each object of the
	// returned JSONArray is appended, and a malformed entry is skipped alone without dropping the
	// rest.
	private void getPhotoAlbumsFormServer() {
		if (!isGetPhotoAlbumsFormServer) {
			isGetPhotoAlbumsFormServer = true;
			try {
				SnowNet.getHttp("userservice.svc/getPhotoAlbum/" + userID + "-" + datas.get(datas.size() - 1).Serial, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 200) {
							JSONArray array = (JSONArray) msg.obj;
							for (int i = 0; i < array.length(); i++) {
								try {
									datas.add(new PhotoAlbum(array.getJSONObject(i).toString()));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							refreshPaths();
							adapter.notifyDataSetChanged();
						}
						isGetPhotoAlbumsFormServer = false;
					}
				}, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Sharing currently consists only of saving the current photo to the device.
	private void share() {
		savePicture();
	}

	// Copies the current photo's local source file into DCIM/weMission under a name made from the
	// current time in milliseconds, on a background thread. Any exception during the copy returns
	// null, so no tip or media scan follows. On success the user sees the saved path, and a
	// media-scan broadcast is sent for the folder.
	private void savePicture() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/weMission");
				dir.mkdirs();
				File file = new File(dir, System.currentTimeMillis() + ".jpg");
				String path = paths.get(currentItem);
				// For a remote address, only the part from the last "/" onward is kept, so
				// ".../photos/b.jpg" becomes "/b.jpg" before SnowMediaUtil resolves the source
				// file.
				if (path.startsWith("http://")) {
					path = path.substring(path.lastIndexOf("/"));
				}
				File sourceFile = SnowMediaUtil.getSourceImagePath(path);
				FileInputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					inputStream = new FileInputStream(sourceFile);
					outputStream = new FileOutputStream(file);
					int readLengh;
					byte[] buffer = new byte[8192];
					while ((readLengh = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, readLengh);
					}
					return file.getAbsolutePath();
				} catch (Exception e) {
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {
						}
					}
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					SnowUtil.showTips(AlbumGalleryActivity.this, String.format(getString(R.string.save_icon_success), result));
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/weMission"))));
				}
			}
		}.execute();
	}

	// Reads the launch extras into fields; the defaults 0 for the count and -1 for the user double
	// as markers for an absent value.
	private void checkIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			exit();
		} else {
			pictureNum = intent.getIntExtra(PICTURE_NUM, 0);
			currentItem = intent.getIntExtra(CURRENT_ITEM, 0);
			userID = intent.getIntExtra(USER_ID, -1);
			initDatas = (List<PhotoAlbum>) intent.getSerializableExtra(INIT_DATAS);
			// A missing count, owner, or initial list ends the activity; onCreate then stops
			// before init().
			if (pictureNum == 0 || userID == -1 || initDatas == null || initDatas.size() == 0) {
				exit();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	// Fetches more entries when the selected page is the last loaded one and the album holds more.
	// With 20 of 50 loaded, selecting index 19 triggers the request. The first page disables prev
	// and the page at pictureNum - 1 disables next; any other page enables both.
	@Override
	public void onPageSelected(int position) {
		currentItem = position;
		refreshTitle();
		if (currentItem == datas.size() - 1 && datas.size() < pictureNum) {
			getPhotoAlbumsFormServer();
		}
		if (currentItem == 0) {
			prevPhotoButton.setEnabled(false);
			prevPhotoButton.setTextColor(getResources().getColor(R.color.drak_gray_color));
			nextPhotoButton.setEnabled(true);
			nextPhotoButton.setTextColor(getResources().getColor(R.color.white_color));
		} else if (currentItem == pictureNum - 1) {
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

	}

	// Greys a button while pressed and restores white on release or cancel. It returns false so
	// the click listener still fires.
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		SnowIconView view = (SnowIconView) v;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.setTextColor(getResources().getColor(R.color.gray_color));
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				view.setTextColor(getResources().getColor(R.color.white_color));
				break;
		}
		return false;
	}

	// The list button opens the grid view with the same user and count and finishes this activity.
	// Prev and next animate one page; the ends need no bounds check here because onPageSelected
	// and init disable those buttons.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				exit();
				break;
			case R.id.delete:
				deleteDialog.show();
				break;
			case R.id.to_list:
				startActivity(new Intent(this, SnowGridGalleryActivity.class).putExtra(USER_ID, userID)
						.putExtra(PICTURE_NUM, pictureNum));
				overridePendingTransition(R.anim.gallery_in, R.anim.no_animation);
				finish();
				break;
			case R.id.prev_photo:
				viewPager.setCurrentItem(currentItem - 1, true);
				break;
			case R.id.next_photo:
				viewPager.setCurrentItem(currentItem + 1, true);
				break;
			case R.id.share:
				share();
				break;

		}

	}

	// Finishes with the gallery exit animation; used for the back button, the back key and every
	// failed start-up check.
	private void exit() {
		finish();
		overridePendingTransition(R.anim.no_animation, R.anim.gallery_out);
	}

	// The back key is handled on release so it leaves with the same animation as the back button.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				exit();
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

	@Override
	public void onNegativeButtonClick() {

	}

	// Sends the current photo's ID for removal. On result 200 the same index is removed from
	// paths, datas and the user's cached images, both counts drop by one and the user data is
	// saved. Deleting index 2 of three photos leaves two and moves to index 1. When no photos
	// remain the activity exits; otherwise the adapter is notified.
	@Override
	@SuppressLint("HandlerLeak")
	public void onPositiveButtonClick() {
		try {
			SnowNet.postHttp("userservice.svc/removePhotoAlbum", new JSONObject().put("id", datas.get(currentItem).ID), new Handler() {
				public void handleMessage(Message msg) {
					Log.i("SnowGalleryActivity", msg + "");
					if (msg.what == 200) {
						paths.remove(currentItem);
						datas.remove(currentItem);
						SnowUser.getInstance().setImageCount(SnowUser.getInstance().getImageCount() - 1);
						// 取出相册
						SnowUser.getInstance().getImages().remove(currentItem);
						pictureNum = pictureNum - 1;
						SnowUser.getInstance().saveUserData();
						// Deleting the last page moves back onto the new last one.
						currentItem = Math.max(0, Math.min(currentItem, datas.size() - 1));
						refreshTitle();
						refreshPaths();
						if (paths.size() == 0) {
							exit();
						} else {
							viewPager.getAdapter().notifyDataSetChanged();
						}
					}
				};
			}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCancelable() {

	}
}
