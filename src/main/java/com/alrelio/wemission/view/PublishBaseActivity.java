/*
 * Base screen for writing a text post with optional photos. The launching Intent supplies the
 * title, starting text, hint, length limit and photo limit; checkIntent reads them before init
 * builds the layout. Typing updates a live character counter. A global-layout listener infers from
 * the visible window height whether the soft keyboard is up, and collapses the face/more panel
 * when the keyboard appears. Photos from a multi-pick screen or the camera arrive in
 * onActivityResult and are appended to the shared images list; addPictureForInputBar rebuilds the
 * preview strip from that list, and tapping a preview's remove view drops its path.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.discover.DiscoverFaceView;
import com.alrelio.wemission.message.chat.ChatInputView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public abstract class PublishBaseActivity extends BaseActivity implements TextWatcher, ChatInputView.OnSendListener, View.OnClickListener {
	/**
	 * Request codes that let onActivityResult tell a camera result from a multi-pick result.
	 */
	private static final int CAMERA_REQUEST_CODE = 869;
	private static final int PICKER_PHOTO_REQUEST_CODE = 868;

	/**
	 * Set in onCreate to the most recently created instance; nothing in this class clears it.
	 */
	public static PublishBaseActivity instance;

	public static final int RESULT_CODE = 343;
	/**
	 * Keys for the Intent extras that checkIntent reads when the screen starts.
	 */
	public static final String TITLE = "title";
	public static final String IMAGE_NUM = "imageNum";
	public static final String HINT = "hint";
	public static final String CONTENT = "content";
	public static final String MAX_LENGTH = "maxLength";
	public static final String IMAGES = "images";
	
	protected String title;
	protected String content;
	protected String hint;
	/**
	 * Zero means no limit: no length filter is installed and the counter shows an infinity sign.
	 */
	protected int maxLength;
	/**
	 * Zero disables photo attachment; otherwise it is the most photos the images list may hold.
	 */
	protected int imageNum;

	protected InputMethodManager imm;
	protected EditText contentEdit;
	protected TextView currentLengthView;
	protected TextView maxLengthView;
	protected DiscoverFaceView discoverFaceView;
	/**
	 * Absolute file paths of the attached photos, in the order they were added; the preview strip
	 * is always rebuilt from this list alone.
	 */
	protected ArrayList<String> images;

	private IOS7Dialog closeDiaog;
	private LinearLayout pickerPhotos;
	/**
	 * Side length in pixels of each square preview thumbnail.
	 */
	private int preViewPhoteSize;

	/**
	 * Remembers the last inferred keyboard state, so the panel is collapsed once when the keyboard
	 * appears rather than on every layout pass.
	 */
	protected boolean isShowInputKeyBoard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setTitle and init, which use the title, hint, content and limits it
		// fills in; if it closes the screen, the rest of onCreate still runs.
		checkIntent();
		setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconCheck.ordinal());
		setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconCross.ordinal());
		setTitle(title);
		// The layout must be set before init, because init looks up every view by id.
		setContentView(R.layout.activity_publish);
		instance = this;
		init();
	}

	private void init() {

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		contentEdit = (EditText) findViewById(R.id.content_edit);
		contentEdit.setHint(hint);
		contentEdit.setText(content);
		contentEdit.requestFocus();
		// Caps further edits at maxLength characters; with 0 the input stays unbounded.
		if (maxLength != 0) {
			contentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		// The watcher is attached after the starting text is set, so that text never reaches
		// onTextChanged; the counter is seeded by hand on the next lines instead.
		contentEdit.addTextChangedListener(this);
		currentLengthView = (TextView) findViewById(R.id.current_length);
		currentLengthView.setText(contentEdit.getText().toString().length() + "");
		maxLengthView = (TextView) findViewById(R.id.max_length);
		if (maxLength != 0) {
			maxLengthView.setText(" / " + maxLength);
		} else {
			maxLengthView.setText(" / ∞");
		}

		images = new ArrayList<String>();
		discoverFaceView = (DiscoverFaceView) findViewById(R.id.discover_face);
		// The face panel writes into contentEdit and reports send, gallery and camera actions back
		// to this activity.
		discoverFaceView.setContentView(contentEdit);
		discoverFaceView.setOnSendListener(this);
		contentEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentEdit.getWindowVisibleDisplayFrame(r);
				int screenHeight = contentEdit.getRootView().getHeight();
				// Root height minus the visible frame height; e.g. root 1920 with a visible frame
				// from 50 to 1100 gives 1920 - 1050 = 870, which is at least 100, so the keyboard
				// counts as shown.
				int heightDifference = screenHeight - (r.bottom - r.top);
				Log.d("Keyboard Size", "Size: " + heightDifference);
				if (heightDifference < 100) {
					isShowInputKeyBoard = false;
				} else {
					if (!isShowInputKeyBoard) {
						// input comment show
						discoverFaceView.hideFaceAndMore();
						isShowInputKeyBoard = true;
					}
				}
			}
		});
		pickerPhotos = (LinearLayout) findViewById(R.id.picker_photos);
		preViewPhoteSize = getResources().getDimensionPixelSize(R.dimen.k_preview_size);
		// Not cancelable, so only its buttons close it; the negative button just leaves the user
		// editing.
		closeDiaog = new IOS7Dialog(this);
		closeDiaog.setCancelable(false);
		closeDiaog.setTitle(getString(R.string.close_dialog_title));
		closeDiaog.setDialogListener(new IOS7Dialog.DialogListener() {

			@Override
			public void onPositiveButtonClick() {
				if (imm != null) {
					imm.hideSoftInputFromWindow(PublishBaseActivity.this.getWindow().getDecorView().getWindowToken(), 0);
				}
				// Calls BaseActivity's back handling directly, bypassing this class's override, so
				// the confirmation is not shown a second time.
				PublishBaseActivity.super.onBackViewClicked(null);
			}

			@Override
			public void onNegativeButtonClick() {
			}

			@Override
			public void onCancelable() {
			}
		});
	}

	// ------------------------ override methods -----------------------
	protected void checkIntent() {
		// Overridable; a missing Intent or an empty title closes the screen, null content and hint
		// become empty strings, and absent integer extras default to 0.
		Intent intent = getIntent();
		if (intent == null) {
			onBackViewClicked(null);
		} else {
			title = intent.getStringExtra(TITLE);
			if (title == null || "".equals(title)) {
				onBackViewClicked(null);
			} else {
				content = intent.getStringExtra(CONTENT);
				if (content == null) {
					content = "";
				}
				maxLength = intent.getIntExtra(MAX_LENGTH, 0);
				hint = intent.getStringExtra(HINT);
				if (hint == null) {
					hint = "";
				}
				imageNum = intent.getIntExtra(IMAGE_NUM, 0);
			}
		}
	}

	@Override
	protected void onBackViewClicked(View v) {
		if (imm != null) {
			imm.hideSoftInputFromWindow(PublishBaseActivity.this.getWindow().getDecorView().getWindowToken(), 0);
		}
		if (v != null) {
			// Confirmation is asked only when some text has been typed; an empty editor closes
			// straight away.
			if (contentEdit != null && !"".equals(contentEdit.getText().toString())) {
				closeDiaog.show();
			} else {
				super.onBackViewClicked(null);
			}
		} else {
			super.onBackViewClicked(v);
		}
	}

	@Override
	protected void onRightViewClicked(View v) {
		super.onRightViewClicked(v);
		// The keyboard is hidden after the base class has handled the confirm tap.
		imm.hideSoftInputFromWindow(PublishBaseActivity.this.getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the total length of the current text, not the size of the change.
		currentLengthView.setText(s.length() + "");
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	protected void loadOutTransition() {
		// On exit the previous screen stays still while this one plays input_comment_out.
		overridePendingTransition(R.anim.no_animation, R.anim.input_comment_out);
	}

	@Override
	public void onSend(String content, int type) {

	}

	@Override
	public void onGallerySelected() {
		if (imageNum == 0) {
			Toast.makeText(this, R.string.not_select_picture, Toast.LENGTH_SHORT).show();
			SnowUtil.showTips(this, R.string.not_select_picture);
		} else {
			if (images.size() < imageNum) {
				Intent i = new Intent("com.alrelio.weMission.ACTION_MULTIPLE_PICK").putExtra("max_count", imageNum - images.size());
				startActivityForResult(i, PICKER_PHOTO_REQUEST_CODE);
				overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
			} else {
				Toast.makeText(this, String.format(getString(R.string.max_image_pick), imageNum), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCameraSelected() {
		if (imageNum == 0) {
			SnowUtil.showTips(this, R.string.not_select_picture);
		} else {
			if (images.size() < imageNum) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, CAMERA_REQUEST_CODE);
				overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
			} else {
				SnowUtil.showTips(this, String.format(getString(R.string.max_image_pick), imageNum));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PICKER_PHOTO_REQUEST_CODE:
			if (data != null) {
				// Each path in "all_path" is appended in order, and the strip is rebuilt once
				// after the whole batch.
				String[] paths = data.getStringArrayExtra("all_path");
				if (paths != null) {
					for (int i = 0; i < paths.length; i++) {
						images.add(paths[i]);
					}
					addPictureForInputBar();
				}
			}
			break;
		case CAMERA_REQUEST_CODE:
			if (data != null) {
				ByteArrayOutputStream outputStream = null;
				try {
					Bundle extras = data.getExtras();
					Bitmap bitmap = (Bitmap) extras.get("data");
					outputStream = new ByteArrayOutputStream();
					// The thumbnail is re-encoded as JPEG at quality 100 and saved under a random
					// UUID name, so repeated captures never share a file name.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					String imageName = UUID.randomUUID().toString();
					SnowMediaUtil.savePicture(imageName, outputStream.toByteArray(), 3);
					images.add(SnowMediaUtil.getSourceImagePath(imageName).getAbsolutePath());
					addPictureForInputBar();
					// The preview is built from the saved file, so the in-memory bitmap can be
					// released here.
					bitmap.recycle();
				} catch (Exception e) {
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("InflateParams")
	protected void addPictureForInputBar() {
		// Clears the strip and re-inflates one item per path, so the on-screen order always
		// matches the list.
		pickerPhotos.removeAllViews();
		for (String path : images) {
			View preView = LayoutInflater.from(this).inflate(R.layout.perview_photo_item, null);
			ImageView imageView = (ImageView) preView.findViewById(R.id.preview);
			imageView.setImageBitmap(SnowMediaUtil.cropBitmap(path, preViewPhoteSize, preViewPhoteSize));
			SnowLine removeView = (SnowLine) preView.findViewById(R.id.remove);
			// The path stored as the tag tells onClick which entry to remove.
			removeView.setTag(path);
			removeView.setOnClickListener(this);
			pickerPhotos.addView(preView);
		}
	}

	@Override
	public void onClick(View v) {
		// List.remove(Object) drops only the first matching path; if the same path was added
		// twice, one copy survives the rebuild.
		images.remove(v.getTag());
		addPictureForInputBar();
	}
}
