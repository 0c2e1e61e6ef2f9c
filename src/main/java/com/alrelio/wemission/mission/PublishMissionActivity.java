/*
 * Builds the screen for composing a mission of one category and publishing it to the server. The
 * category is read from the launching intent before the layout is built, because it decides which
 * option groups, titles and hints are shown. While the user edits, the checkbox callbacks, the
 * money bar and the expiry menu record reward type, target gender, amount and expiry in fields.
 * Picked or captured photos go into imagePaths, and their previews are rebuilt from that list each
 * time it changes. Publishing uploads the images one at a time, collects the returned ids in
 * imageIds, and then posts the mission JSON.
 */
package com.alrelio.wemission.mission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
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

import com.selrolix.view.IOS7Dialog;
import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.discover.DiscoverFaceView;
import com.alrelio.wemission.message.chat.ChatInputView;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.PublishingView;
import com.alrelio.wemission.view.SnowCheckBox;
import com.alrelio.wemission.view.SnowCheckBoxGroup;
import com.alrelio.wemission.view.SnowLine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishMissionActivity extends BaseActivity implements SnowCheckBox.OnCkeckedListener, ChatInputView.OnSendListener, TextWatcher, View.OnFocusChangeListener {

	/**
	 * Request code for the multi-pick gallery activity; onActivityResult uses it to read the
	 * returned "all_path" array.
	 */
	private static final int PICKER_PHOTO_REQUEST_CODE = 868;

	/**
	 * Request code for the camera capture; its result is read from uploadImageTmpFile rather than
	 * from the returned intent.
	 */
	private static final int CAMERA_REQUEST_CODE = 869;

	/**
	 * Intent extra key for the category; a missing value or 0 closes the screen before any view is
	 * set up.
	 */
	public static final String MISSION_CATEGORY = "missionCategory";

	/**
	 * Holds the pending upload-completion handler while the upload-failure dialog is open, so the
	 * dialog buttons can retry or continue; it is cleared after either choice.
	 */
	private Handler handler;
	/**
	 * rewardType is 1 when a money option is checked and 0 for the other options. expireTime holds
	 * an expiry menu id from 0 to 2, and 2 (seven days) is the starting value.
	 */
	private int missionCategory, rewardType, expireTime, gender;
	private EditText contentEdit, missionTitleEdit;
	private TextView currentLengthView, maxLengthView, inputMoneyHintView;
	/**
	 * imagePaths holds up to three local photo paths. imageIds holds the server ids returned by
	 * uploads, in upload order.
	 */
	private List<String> imagePaths, imageIds;
	private int preViewPhotoSize;
	/**
	 * Tracks the last keyboard state seen by the layout listener, so views are toggled once per
	 * show or hide and not on every layout pass.
	 */
	private boolean isShowInputKeyBoard;
	private View inpuHintBar;
	private EditText moenyEdit;
	private View moneyBar;
	private IOS7Dialog closeDialog, dialog;
	private IOS7Menu expireTimeMenu;
	private LinearLayout pickerPhotos;
	private View.OnClickListener onClickListener;
	private InputMethodManager inputManager;
	private View topLayout, contentHintView;
	private PublishingView publishingView;
	/**
	 * Target file passed to the camera; it is created fresh for each capture, with the current
	 * time in its name.
	 */
	private File uploadImageTmpFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init(), because initCheckBox() and setText() switch on missionCategory.
		checkIntent();
		setContentView(R.layout.activity_publish_mission2);
		setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconCheck.ordinal());
		setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconCross.ordinal());
		init();
	}

	@SuppressLint("InflateParams")
	private void init() {
		// Moves focus to a hidden view so neither edit box grabs focus, and so opens no keyboard,
		// when the screen appears.
		findViewById(R.id.config_hidden).requestFocus();
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		topLayout = findViewById(R.id.top_layout);
		contentHintView = findViewById(R.id.content_title_hint2);
		missionTitleEdit = (EditText) findViewById(R.id.mission_title);
		missionTitleEdit.addTextChangedListener(this);
		missionTitleEdit.setOnFocusChangeListener(this);
		contentEdit = (EditText) findViewById(R.id.mission_content_edit);
		contentEdit.addTextChangedListener(this);
		contentEdit.setOnFocusChangeListener(this);
		contentEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// Infers keyboard visibility from how much of the root view's height the visible
				// window frame leaves out. For example, with a 1920 px root and a visible frame of
				// 1100 px the difference is 820, so the keyboard counts as shown. A difference
				// under 100 px counts as hidden.
				Rect r = new Rect();
				contentEdit.getWindowVisibleDisplayFrame(r);
				int screenHeight = contentEdit.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom - r.top);
				Log.d("Keyboard Size", "Size: " + heightDifference);
				if (heightDifference < 100) {// 说明没有键盘
					if (isShowInputKeyBoard) {
						isShowInputKeyBoard = false;
						topLayout.setVisibility(View.VISIBLE);
						pickerPhotos.setVisibility(View.VISIBLE);
					}
				} else {// 软键盘弹出
					if (!isShowInputKeyBoard) {
						pickerPhotos.setVisibility(View.GONE);
						isShowInputKeyBoard = true;
						// The top block is hidden only when the content box has focus and is
						// shorter than a tenth of the screen height, leaving room for the box
						// above the keyboard.
						if (contentEdit.hasFocus() && contentEdit.getHeight() < getResources().getDisplayMetrics().heightPixels / 10) {
							topLayout.setVisibility(View.GONE);
						}
					}
				}
			}
		});
		currentLengthView = (TextView) findViewById(R.id.current_length);
		maxLengthView = (TextView) findViewById(R.id.max_length);
		inpuHintBar = findViewById(R.id.input_hint_bar);
		DiscoverFaceView discoverFaceView = (DiscoverFaceView) findViewById(R.id.face_view);
		discoverFaceView.setContentView(contentEdit);
		discoverFaceView.setOnSendListener(this);
		// 2 is the menu id for seven days; onBackViewClicked treats this value as unchanged.
		expireTime = 2;
		findViewById(R.id.expire_time_layout).setOnFocusChangeListener(this);
		moneyBar = findViewById(R.id.money_bar);
		moenyEdit = (EditText) findViewById(R.id.money_edit);
		inputMoneyHintView = (TextView) findViewById(R.id.input_money);
		imagePaths = new ArrayList<String>();
		imageIds = new ArrayList<String>();
		pickerPhotos = (LinearLayout) findViewById(R.id.picker_photos);
		// Previews are cropped to a square of this pixel size.
		preViewPhotoSize = getResources().getDimensionPixelSize(R.dimen.k_preview_size);
		publishingView = new PublishingView(this);
		publishingView.setOnHideListener(new PublishingView.OnHideListener() {

			@Override
			public void OnHide(int hideCode) {
				// Calls the base back handling directly, skipping this class's override, so the
				// discard-confirmation dialog is not shown once publishing ends.
				PublishMissionActivity.super.onBackViewClicked(null);
			}
		});
		initCheckBox();
		setText();
	}

	/**
	 * Wires every option checkbox to onChecked and puts each option set into its own group. All
	 * groups are created, but only the layouts that match the mission category are made visible.
	 */
	private void initCheckBox() {
		SnowCheckBox moneyCheckBox = (SnowCheckBox) findViewById(R.id.reward_type_money);
		SnowCheckBox foodCheckBox = (SnowCheckBox) findViewById(R.id.reward_type_food);
		SnowCheckBox thankCheckBox = (SnowCheckBox) findViewById(R.id.reward_type_thank);
		moneyCheckBox.setOnCheckedListener(this);
		foodCheckBox.setOnCheckedListener(this);
		thankCheckBox.setOnCheckedListener(this);
		// Each group holds the alternatives of one choice. The money, price, cost and salary
		// groups all feed the same rewardType field.
		SnowCheckBoxGroup rewardTypeGroup = new SnowCheckBoxGroup();
		rewardTypeGroup.addToGroup(moneyCheckBox);
		rewardTypeGroup.addToGroup(foodCheckBox);
		rewardTypeGroup.addToGroup(thankCheckBox);

		SnowCheckBox maleCheckBox = (SnowCheckBox) findViewById(R.id.gender_type_male);
		SnowCheckBox faMaleCheckBox = (SnowCheckBox) findViewById(R.id.gender_type_famale);
		SnowCheckBox otherCheckBox = (SnowCheckBox) findViewById(R.id.gender_type_none);
		maleCheckBox.setOnCheckedListener(this);
		faMaleCheckBox.setOnCheckedListener(this);
		otherCheckBox.setOnCheckedListener(this);
		SnowCheckBoxGroup missionObjectGroup = new SnowCheckBoxGroup();
		missionObjectGroup.addToGroup(maleCheckBox);
		missionObjectGroup.addToGroup(faMaleCheckBox);
		missionObjectGroup.addToGroup(otherCheckBox);

		SnowCheckBox priceTypeMoneyCheckBox = (SnowCheckBox) findViewById(R.id.price_type_money);
		SnowCheckBox priceTypeMianyiCheckBox = (SnowCheckBox) findViewById(R.id.price_type_negotiable);
		priceTypeMoneyCheckBox.setOnCheckedListener(this);
		priceTypeMianyiCheckBox.setOnCheckedListener(this);
		SnowCheckBoxGroup priceCheckBoxGroup = new SnowCheckBoxGroup();
		priceCheckBoxGroup.addToGroup(priceTypeMianyiCheckBox);
		priceCheckBoxGroup.addToGroup(priceTypeMoneyCheckBox);

		SnowCheckBox costTypeMoneyCheckBox = (SnowCheckBox) findViewById(R.id.cost_type_money);
		SnowCheckBox costTypeFreeCheckBox = (SnowCheckBox) findViewById(R.id.cost_type_free);
		costTypeMoneyCheckBox.setOnCheckedListener(this);
		costTypeFreeCheckBox.setOnCheckedListener(this);
		SnowCheckBoxGroup costTypeGruop = new SnowCheckBoxGroup();
		costTypeGruop.addToGroup(costTypeMoneyCheckBox);
		costTypeGruop.addToGroup(costTypeFreeCheckBox);

		SnowCheckBox salaryDailyCheckBox = (SnowCheckBox) findViewById(R.id.salary_type_money);
		SnowCheckBox salaryMianyiCheckBox = (SnowCheckBox) findViewById(R.id.sala_type_mianyi);
		salaryDailyCheckBox.setOnCheckedListener(this);
		salaryMianyiCheckBox.setOnCheckedListener(this);
		SnowCheckBoxGroup salaryTypeGroup = new SnowCheckBoxGroup();
		salaryTypeGroup.addToGroup(salaryMianyiCheckBox);
		salaryTypeGroup.addToGroup(salaryDailyCheckBox);

		View rewardTypeLayout = findViewById(R.id.reward_type_layout);
		View genderTypeLayout = findViewById(R.id.gender_type_layout);
		View priceTypeLayout = findViewById(R.id.price_type_layout);
		View costTypeLayout = findViewById(R.id.cost_type_layout);
		View salaryTypeLayout = findViewById(R.id.salary_type_layout);

		// A category outside these five cases leaves every option layout at its layout-file
		// visibility.
		switch (missionCategory) {
		case SnowType.MissionCategory.Help:
			rewardTypeLayout.setVisibility(View.VISIBLE);
			genderTypeLayout.setVisibility(View.VISIBLE);
			break;
		case SnowType.MissionCategory.Market:
			priceTypeLayout.setVisibility(View.VISIBLE);
			break;
		case SnowType.MissionCategory.Study:
			rewardTypeLayout.setVisibility(View.VISIBLE);
			genderTypeLayout.setVisibility(View.VISIBLE);
			break;
		case SnowType.MissionCategory.Activity:
			genderTypeLayout.setVisibility(View.VISIBLE);
			costTypeLayout.setVisibility(View.VISIBLE);
			break;
		case SnowType.MissionCategory.Job:
			salaryTypeLayout.setVisibility(View.VISIBLE);
			genderTypeLayout.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Picks the screen title, title hint and content hint for the category. An unmatched category
	 * leaves all three as empty strings.
	 */
	private void setText() {
		String title = "", missionTitleHint = "", missionContentHint = "";
		switch (missionCategory) {
		case SnowType.MissionCategory.Help:
			title = getString(R.string.mission_type_help_title);
			missionTitleHint = getString(R.string.mission_title_hint_help);
			missionContentHint = getString(R.string.mission_content_edit_hint_help);
			break;
		case SnowType.MissionCategory.Market:
			title = getString(R.string.mission_type_old_market_title);
			missionTitleHint = getString(R.string.mission_title_hint_market);
			missionContentHint = getString(R.string.mission_content_edit_hint_market);
			break;
		case SnowType.MissionCategory.Study:
			title = getString(R.string.mission_type_study_title);
			missionTitleHint = getString(R.string.mission_title_hint_study);
			missionContentHint = getString(R.string.mission_content_edit_hint_study);
			break;
		case SnowType.MissionCategory.Activity:
			title = getString(R.string.mission_type_activity_title);
			missionTitleHint = getString(R.string.mission_title_hint_activity);
			missionContentHint = getString(R.string.mission_content_edit_hint_activity);
			break;
		case SnowType.MissionCategory.Job:
			title = getString(R.string.mission_type_part_time_title);
			missionTitleHint = getString(R.string.mission_title_hint_job);
			missionContentHint = getString(R.string.mission_content_edit_hint_job);
			break;
		}
		// The category title is inserted into the publish_title format string.
		setTitle(String.format(getString(R.string.publish_title), title));
		missionTitleEdit.setHint(missionTitleHint);
		((TextView) findViewById(R.id.content_title_hint2)).setText(missionContentHint);
	}

	/**
	 * A null intent or a category of 0 triggers the base back handling. The rest of onCreate still
	 * runs with category 0.
	 */
	private void checkIntent() {
		Intent intent = getIntent();
		if (intent == null)
			super.onBackViewClicked(null);
		else {
			// 0 is the default when the extra is absent.
			missionCategory = intent.getIntExtra(MISSION_CATEGORY, 0);
			if (missionCategory == 0)
				super.onBackViewClicked(null);
		}
	}

	@Override
	protected void loadOutTransition() {
		overridePendingTransition(R.anim.no_animation, R.anim.input_comment_out);
	}

	/**
	 * Maps the checked box to a field value. The money option of each group sets rewardType to 1,
	 * the free, thanks or negotiable options set 0, and the gender boxes set gender.
	 */
	@Override
	public void onChecked(SnowCheckBox checkBox) {
		switch (checkBox.getId()) {
		case R.id.reward_type_money:
			rewardType = 1;
			break;
		case R.id.reward_type_food:
			rewardType = 2;
			break;
		case R.id.reward_type_thank:
			rewardType = 0;
			break;
		case R.id.price_type_money:
			rewardType = 1;
			break;
		case R.id.price_type_negotiable:
			rewardType = 0;
			break;
		case R.id.cost_type_money:
			rewardType = 1;
			break;
		case R.id.cost_type_free:
			rewardType = 0;
			break;
		case R.id.salary_type_money:
			rewardType = 1;
			break;
		case R.id.sala_type_mianyi:
			rewardType = 0;
			break;
		case R.id.gender_type_male:
			gender = SnowType.GenderType.Male;
			break;
		case R.id.gender_type_famale:
			gender = SnowType.GenderType.Female;
			break;
		case R.id.gender_type_none:
			gender = SnowType.GenderType.None;
			break;
		}
		// The test runs after every check, gender boxes included. While a money option stays
		// selected, choosing a gender also opens the money bar again. Any other reward choice
		// hides the bar and the keyboard and moves focus back to the hidden view.
		if (rewardType == 1)
			inputMoney();
		else {
			moneyBar.setVisibility(View.INVISIBLE);
			inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			findViewById(R.id.config_hidden).requestFocus();
			inpuHintBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resets the hint to its normal gray text, which ok() may have turned red, then focuses the
	 * amount field and raises the keyboard.
	 */
	private void inputMoney() {
		inputMoneyHintView.setTextColor(getResources().getColor(R.color.gray_color));
		inputMoneyHintView.setText(R.string.input_money);
		moneyBar.setVisibility(View.VISIBLE);
		moenyEdit.requestFocus();
		inputManager.showSoftInput(moenyEdit, 0);
	}

	/**
	 * Confirms the amount typed in the money bar. An empty or zero amount shows a red hint and
	 * keeps the bar open, and any other value closes it.
	 */
	public void ok(View view) {
		String text = moenyEdit.getText().toString();
		if ("".equals(text)) {
			inputMoneyHintView.setTextColor(Color.RED);
			inputMoneyHintView.setText(R.string.input_money);
		} else {
			// The text is parsed as an int, so an amount such as "25" becomes 25.
			int money = Integer.parseInt(text);
			if (money == 0) {
				inputMoneyHintView.setTextColor(Color.RED);
				inputMoneyHintView.setText(R.string.mony0);
			} else
				forceHideMoneyBar();
		}
	}

	/**
	 * Hides the money bar and the keyboard. If no valid amount was entered, it first unchecks the
	 * category's money option, so a money reward is never left selected with an empty or zero
	 * amount.
	 */
	private void forceHideMoneyBar() {
		String money = moenyEdit.getText().toString();
		// The || stops evaluation early, so parseInt never runs on an empty string.
		if ("".equals(money) || Integer.parseInt(money) == 0) {
			SnowCheckBox moneyBox = null;
			switch (missionCategory) {
			case SnowType.MissionCategory.Help:
			case SnowType.MissionCategory.Study:
				moneyBox = (SnowCheckBox) findViewById(R.id.reward_type_money);
				break;
			case SnowType.MissionCategory.Market:
				moneyBox = (SnowCheckBox) findViewById(R.id.price_type_money);
				break;
			case SnowType.MissionCategory.Activity:
				moneyBox = (SnowCheckBox) findViewById(R.id.cost_type_money);
				break;
			case SnowType.MissionCategory.Job:
				moneyBox = (SnowCheckBox) findViewById(R.id.salary_type_money);
				break;
			}
			// Unchecking goes through the checkbox itself, so the group and rewardType follow
			// whatever the checkbox reports.
			moneyBox.setChecked(false);
		}
		inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		moneyBar.setVisibility(View.INVISIBLE);
	}

	public void edit(View view) {
		contentEdit.requestFocus();
		inputManager.showSoftInput(contentEdit, 0);
	}

	/**
	 * Builds the expiry menu on first use and reuses it afterward. It also closes any open money
	 * bar before the menu appears.
	 */
	public void expireTime(View view) {
		if (expireTimeMenu == null) {
			expireTimeMenu = new IOS7Menu(this);
			expireTimeMenu.addMenuItem(new IOS7Menu.MenuItem(0, getString(R.string.one_day)));
			expireTimeMenu.addMenuItem(new IOS7Menu.MenuItem(1, getString(R.string.three_day)));
			expireTimeMenu.addMenuItem(new IOS7Menu.MenuItem(2, getString(R.string.seven_day)));
			expireTimeMenu.setOnMenuItemClickListener(new IOS7Menu.OnMenuItemClickListener() {

				@Override
				public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
					// The menu id is stored directly as expireTime and later sent as "expireTime",
					// so ids 0, 1 and 2 map to one, three and seven days.
					expireTime = menuItem.menuId;
					TextView expireTimeView = (TextView) findViewById(R.id.expire_time_content);
					switch (expireTime) {
					case 0:
						expireTimeView.setText(R.string.one_day);
						break;
					case 1:
						expireTimeView.setText(R.string.three_day);
						break;
					case 2:
						expireTimeView.setText(R.string.seven_day);
						break;
					}
				}
			});
		}
		forceHideMoneyBar();
		expireTimeMenu.show();
	}

	@Override
	public void onSend(String content, int type) {

	}

	@Override
	public void onGallerySelected() {
		// At most three images are allowed. The picker is told how many more it may return, for
		// example 2 when one is already chosen.
		if (imagePaths.size() < 3) {
			Intent i = new Intent("com.alrelio.weMission.ACTION_MULTIPLE_PICK").putExtra("max_count", 3 - imagePaths.size());
			startActivityForResult(i, PICKER_PHOTO_REQUEST_CODE);
			overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
		} else
			SnowUtil.showTips(this, R.string.picker_photo_hint);
	}

	@Override
	public void onCameraSelected() {
		if (imagePaths.size() < 3) {
			// The camera writes the full-size photo to this file through EXTRA_OUTPUT, and
			// "return-data" is set to false.
			uploadImageTmpFile = new File(SnowMediaUtil.getTempDirectory(), "upload_tmp_" + System.currentTimeMillis() + ".jpg");
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(uploadImageTmpFile))
					.putExtra("return-data", false), CAMERA_REQUEST_CODE);
		} else
			SnowUtil.showTips(this, R.string.picker_photo_hint);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera app that writes to the output file may return no data intent.
		if (data != null || requestCode == CAMERA_REQUEST_CODE) {
			switch (requestCode) {
			case PICKER_PHOTO_REQUEST_CODE:
				// Paths from the picker are appended in the order returned.
				String[] paths = data.getStringArrayExtra("all_path");
				if (paths != null)
					for (int i = 0; i < paths.length; i++)
						imagePaths.add(paths[i]);
				break;
			case CAMERA_REQUEST_CODE:
				// The result code is not examined, so the file's existence is what decides whether
				// the capture is added.
				if (uploadImageTmpFile != null && uploadImageTmpFile.exists())
					imagePaths.add(uploadImageTmpFile.getAbsolutePath());
				break;
			}
			addPictureForInputBar();
		}

	}

	/**
	 * Rebuilds every preview from imagePaths. Each remove button carries its path as a tag and
	 * shares one click listener.
	 */
	@SuppressLint("InflateParams")
	private void addPictureForInputBar() {
		if (onClickListener == null) {
			onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.remove) {
						// Removes the first list entry equal to the tagged path, then redraws the
						// previews from the updated list.
						imagePaths.remove(v.getTag());
						addPictureForInputBar();
					}
				}
			};
		}
		// All previews are cleared first, so the row always mirrors imagePaths exactly.
		pickerPhotos.removeAllViews();
		for (final String path : imagePaths) {
			View preView = LayoutInflater.from(PublishMissionActivity.this).inflate(R.layout.perview_photo_item, null);
			ImageView imageView = (ImageView) preView.findViewById(R.id.preview);
			imageView.setImageBitmap(SnowMediaUtil.cropBitmap(path, preViewPhotoSize, preViewPhotoSize));
			SnowLine removeView = (SnowLine) preView.findViewById(R.id.remove);
			removeView.setTag(path);
			removeView.setOnClickListener(onClickListener);
			pickerPhotos.addView(preView);
		}
	}

	@Override
	public void onInputKeyBoaredShow() {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both edit boxes share this watcher, so the counter shows the length of whichever box
		// changed.
		currentLengthView.setText(s.length() + "");
		// The content hint is shown only while the content box is focused and empty.
		if (contentEdit.hasFocus()) {
			if (s.length() == 0)
				contentHintView.setVisibility(View.VISIBLE);
			else
				contentHintView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Log.i("PublishMissionAvtivity", "onFocusChange");
		if (hasFocus) {
			inpuHintBar.setVisibility(View.VISIBLE);
			if (v.equals(missionTitleEdit)) {
				// The counter's maximum is switched to match the focused box: 15 for the title,
				// 1000 for the content.
				maxLengthView.setText(" / 15");
				currentLengthView.setText(missionTitleEdit.getText().length() + "");
			} else if (v.equals(contentEdit)) {
				currentLengthView.setText(contentEdit.getText().length() + "");
				maxLengthView.setText(" / 1000");
			}
			// Any focus gain, including on the expiry layout, closes the money bar and unchecks
			// the money option if no valid amount was entered.
			forceHideMoneyBar();
		}
	}

	@Override
	protected void onBackViewClicked(View view) {
		inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		// Closes at once only if every field still has its starting value: empty title and
		// content, reward 0, gender None, seven-day expiry and no images. Otherwise the user must
		// confirm.
		if ("".equals(missionTitleEdit.getText().toString()) && "".equals(contentEdit.getText().toString()) && rewardType == 0 && gender == SnowType.GenderType.None && expireTime == 2
				&& imagePaths.size() == 0)
			super.onBackViewClicked(view);
		else {
			if (closeDialog == null) {
				closeDialog = new IOS7Dialog(this);
				// The confirmation dialog cannot be dismissed by cancelling. Only the positive
				// button closes the screen.
				closeDialog.setCancelable(false);
				closeDialog.setTitle(getString(R.string.close_dialog_title));
				closeDialog.setDialogListener(new IOS7Dialog.DialogListener() {

					@Override
					public void onPositiveButtonClick() {
						PublishMissionActivity.super.onBackViewClicked(null);
					}

					@Override
					public void onNegativeButtonClick() {

					}

					@Override
					public void onCancelable() {

					}
				});
			}
			closeDialog.show();
		}
	}

	/**
	 * Checks the title, then the reward type, then the amount for a money reward, then the
	 * content. Passing all of them starts the upload-then-post sequence behind the publishing
	 * view. If a money reward has an empty or zero amount, the method returns without showing a
	 * tip.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onRightViewClicked(View view) {
		final String title = missionTitleEdit.getText().toString();
		if ("".equals(title))
			SnowUtil.showTips(this, R.string.plese_input_title);
		else if (rewardType == -1)
			SnowUtil.showTips(this, R.string.plese_select_reward_type);
		else {
			final String money = moenyEdit.getText().toString();
			// Parsing runs only when the text is not empty, because of the && short-circuit.
			if (rewardType != 1 || (!("".equals(money)) && Integer.parseInt(money) != 0)) {
				final String content = contentEdit.getText().toString();
				if ("".equals(content))
					SnowUtil.showTips(this, R.string.plese_input_content);
				else {
					inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
					publishingView.show();
					// Runs once every image is uploaded, or at once when there are none. It then
					// sends the collected imageIds as the "images" array.
					uploadImages(0, new Handler() {
						public void handleMessage(android.os.Message msg) {
							JSONArray images = new JSONArray();
							for (String imageid : imageIds)
								images.put(imageid);
							try {
								JSONObject params = new JSONObject();
								params.put("title", title);
								params.put("rewardType", rewardType);
								params.put("category", missionCategory);
								params.put("voteObject", gender);
								// "rewardValue" is included only for money rewards.
								if (rewardType == 1)
									params.put("rewardValue", Integer.parseInt(money));
								params.put("content", content);
								params.put("expireTime", expireTime);
								params.put("images", images);
								SnowNet.postHttp("missionservice.svc/postMission", params, new Handler() {
									public void handleMessage(android.os.Message msg) {
										if (msg.what == 200) {
											JSONObject obj = (JSONObject) msg.obj;
											if (obj != null)
												try {
													// Stores the remaining-post count and last post time
													// reported by the server. A missing key is caught
													// here, and publishing is still reported as
													// successful.
													ContextUtil.getInstance().publishMissionCount = obj.getInt("RemainPostMissionCount");
													ContextUtil.getInstance().lastPostMissionTime = obj.getDouble("LastPostMissionTime");
												} catch (Exception e) {
													e.printStackTrace();
												}
											publishingView.publishSuccess();
											// Result code 0 with an empty intent is set before the
											// publishing view hides and closes the screen.
											setResult(0, new Intent());
										} else
											publishingView.publishFailed();
									}
								}, false, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					});
				}
			}
		}
	}

	/**
	 * Uploads imagePaths[index], and on success calls itself for the next index. With three paths,
	 * indexes 0, 1 and 2 run in turn, and only after index 2 succeeds is 200 sent to the
	 * completion handler. Each returned id is appended to imageIds.
	 */
	@SuppressLint("HandlerLeak")
	private void uploadImages(final int index, final Handler handler) {
		// With no images, completion is signalled at once, so the post goes out with an empty
		// images array.
		if (imagePaths == null || imagePaths.size() == 0)
			handler.sendEmptyMessage(200);
		else {
			byte[] buffer = SnowMediaUtil.cropSourceImage(imagePaths.get(index));
			try {
				SnowNet.postHttp("streamservice.svc/uploadImage/3", buffer, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 200) {
							imageIds.add((String) msg.obj);
							// The last index is compared against the current list size at the
							// moment the response arrives.
							if (index == imagePaths.size() - 1) {
								if (handler != null)
									handler.sendEmptyMessage(200);
							} else
								uploadImages(index + 1, handler);
						} else {
							// On failure, the completion handler is kept in the field so the
							// dialog, which is built only once, acts on the current upload run.
							PublishMissionActivity.this.handler = handler;
							if (dialog == null) {
								dialog = new IOS7Dialog(PublishMissionActivity.this);
								dialog.setTitle(getString(R.string.upload_image_failed));
								dialog.setContent(getString(R.string.upload_image_failed_hint));
								dialog.setCancelable(false);
								dialog.setDialogListener(new IOS7Dialog.DialogListener() {

									@Override
									public void onPositiveButtonClick() {
										// Retry clears the ids and restarts from the first image,
										// so no id is sent twice.
										imageIds.clear();
										uploadImages(0, PublishMissionActivity.this.handler);
										PublishMissionActivity.this.handler = null;
									}

									@Override
									public void onNegativeButtonClick() {
										// Continue drops every id uploaded so far and publishes
										// without images.
										imageIds.clear();
										if (PublishMissionActivity.this.handler != null) {
											PublishMissionActivity.this.handler.sendEmptyMessage(200);
											PublishMissionActivity.this.handler = null;
										}
									}

									@Override
									public void onCancelable() {

									}
								});
							}
							dialog.show();
						}
					}
				}, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
