/*
 * Fills the "me" tab from the cached SnowUser, then on every resume or unhide asks the server for
 * the user's detail, copies each field into SnowUser, saves it and binds again. Clicks either open
 * another screen through open, with a slide-in animation, or start InputActivity through edit for
 * a result, and onActivityResult writes an edited name or personal words into SnowUser. Album
 * photos come either from the camera, into a timestamped file in the temp directory, or from a
 * picker action; either path is then handed to DynamicUploadImageActivity.
 */
package com.alrelio.wemission.personal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.dynamic.DynamicActivity;
import com.alrelio.wemission.dynamic.DynamicUploadImageActivity;
import com.alrelio.wemission.main.MainActivity;
import com.alrelio.wemission.mission.MissionActivity;
import com.alrelio.wemission.protocol.UserDetail;
import com.alrelio.wemission.view.InputActivity;
import com.alrelio.wemission.view.PublishBaseActivity;

import java.io.File;

/**
 * The "me" tab: one's own profile from SnowUser, refreshed from the server each time the tab
 * shows. Leads to the settings, one's missions, dynamics and album, adds photos to the album and
 * edits the name and personal words.
 */
public class MyProfileFragment extends Fragment implements View.OnClickListener {

	// below 0x10000, as a support fragment's request codes must be
	private static final int EDIT_NAME_REQUEST_CODE = 11;
	private static final int EDIT_PERSONAL_WORDS_REQUEST_CODE = 12;
	private static final int CAMERA_REQUEST_CODE = 13;
	private static final int GALLERY_REQUEST_CODE = 14;

	private View thisView;
	private MyPicturesAdapter picturesAdapter;
	/**
	 * Set just before the camera starts and read when its result returns; the current milliseconds
	 * in the name give each capture a fresh file.
	 */
	private File cameraFile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thisView = inflater.inflate(R.layout.my_profile, container, false);
		// Only these seven views react to clicks; onClick tells them apart by view id.
		for (int id : new int[] { R.id.settings, R.id.edit_name, R.id.pw_layout, R.id.personal_dynamic_layout, R.id.get_mission, R.id.post_mission, R.id.vote_mission }) {
			thisView.findViewById(id).setOnClickListener(this);
		}
		// the adapter is handed SnowUser's own list: AlbumGalleryActivity deletes from it by index
		picturesAdapter = new MyPicturesAdapter(this, SnowUser.getInstance().getImages());
		((GridView) thisView.findViewById(R.id.pictures)).setAdapter(picturesAdapter);
		return thisView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only when MainActivity made the status bar translucent does the content draw under it,
		// so the head bar is pushed down by the bar's height; this sets the left, right and bottom
		// padding to 0 as well.
		if (((MainActivity) getActivity()).isImmersedStatusBar) {
			thisView.findViewById(R.id.head_bar).setPadding(0, SnowUtil.getStatusBarHeight(getActivity()), 0, 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetching on each resume makes counts changed on other screens show on return.
		refresh();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// showing a hidden tab does not call onResume
		if (!hidden) {
			refresh();
		}
	}

	/** Shows what SnowUser holds, then copies the server's detail into it and shows that. */
	@SuppressLint("HandlerLeak")
	private void refresh() {
		// Binding first fills the screen from the cache at once; the reply may come much later or
		// not at all.
		bindData();
		SnowUtil.getUserDetail(SnowUser.getInstance().getUserID(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				UserDetail data = (UserDetail) msg.obj;
				// Each field of the reply overwrites the cached one, the image list included,
				// which bindData then hands to the adapter.
				SnowUser user = SnowUser.getInstance();
				user.setName(data.Name);
				user.setGender(data.Gender);
				user.setIcon(data.Icon);
				user.setPersonalWords(data.PersonalWords);
				user.setSchoolID(data.SchoolID);
				user.setAcceptedMissionCount(data.AcceptedMissionCount);
				user.setPublishedMissionCount(data.PublishedMissionCount);
				user.setMissionVoteCount(data.MissionVoteCount);
				user.setImageCount(data.ImageCount);
				user.setImages(data.Images);
				user.setDynamicCount(data.DynamicCount);
				user.setRecentlyDynamicType(data.RecentlyDynamicType);
				user.setRecentlyDynamicContent(data.RecentlyDynamicContent);
				user.setRecentlyDynamicTime(data.RecentlyDynamicTime);
				// Saved even when the fragment has gone, so SnowUser holds the reply either way.
				user.saveUserData();
				// The reply can arrive after the fragment is detached, when getString in bindData
				// would throw; the check skips only the display.
				if (isAdded()) {
					bindData();
				}
			}
		});
	}

	private void bindData() {
		SnowUser user = SnowUser.getInstance();
		((TextView) thisView.findViewById(R.id.name)).setText(user.getName());
		UserDetailActivity.bindIconAndGender(thisView, user.getIcon(), user.getGender());
		((TextView) thisView.findViewById(R.id.personal_words)).setText(TextUtils.isEmpty(user.getPersonalWords()) ? getString(R.string.no_personal_words) : user.getPersonalWords());
		((TextView) thisView.findViewById(R.id.wemission_id)).setText(String.valueOf(user.getUserID()));
		((TextView) thisView.findViewById(R.id.school_name)).setText(SnowDatabase.QuerySchoolName(user.getSchoolID()));
		((TextView) thisView.findViewById(R.id.get_mission_count)).setText(String.valueOf(user.getAcceptedMissionCount()));
		((TextView) thisView.findViewById(R.id.post_mission_count)).setText(String.valueOf(user.getPublishedMissionCount()));
		((TextView) thisView.findViewById(R.id.vote_mission_count)).setText(String.valueOf(user.getMissionVoteCount()));
		UserDetailActivity.bindDynamic(thisView, user.getDynamicCount(), user.getRecentlyDynamicType(), user.getRecentlyDynamicContent(), user.getRecentlyDynamicTime());
		// Reassigned on each bind because setImages may have put a new list into SnowUser, so the
		// adapter keeps pointing at the list SnowUser holds now rather than the one it was built
		// with.
		picturesAdapter.datas = user.getImages();
		picturesAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int userID = SnowUser.getInstance().getUserID();
		switch (v.getId()) {
		case R.id.settings:
			open(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.edit_name:
			// 16 and 140 are the maximum lengths InputActivity allows for the name and for the
			// personal words.
			edit(R.string.edit_nickname, R.string.edit_nickname_hint, SnowUser.getInstance().getName(), 16, EDIT_NAME_REQUEST_CODE);
			break;
		case R.id.pw_layout:
			edit(R.string.edit_personal_words, R.string.edit_gerenshuoming, SnowUser.getInstance().getPersonalWords(), 140, EDIT_PERSONAL_WORDS_REQUEST_CODE);
			break;
		case R.id.personal_dynamic_layout:
			open(new Intent(getActivity(), DynamicActivity.class).putExtra(DynamicActivity.USER_ID, userID).putExtra(DynamicActivity.USER_NAME, SnowUser.getInstance().getName()));
			break;
		// MissionActivity's currentItem is a page: 0 all, 1 signed up, 2 published, 3 accepted
		case R.id.get_mission:
			open(new Intent(getActivity(), MissionActivity.class).putExtra(MissionActivity.USER_ID, userID).putExtra(MissionActivity.CURRENT_ITEM, MissionActivity.ITEM_GET_MISSION));
			break;
		case R.id.post_mission:
			open(new Intent(getActivity(), MissionActivity.class).putExtra(MissionActivity.USER_ID, userID).putExtra(MissionActivity.CURRENT_ITEM, MissionActivity.ITEM_PUBLISH_MISSION));
			break;
		case R.id.vote_mission:
			open(new Intent(getActivity(), MissionActivity.class).putExtra(MissionActivity.USER_ID, userID).putExtra(MissionActivity.CURRENT_ITEM, MissionActivity.ITEM_VOTE_MISSION));
			break;
		}
	}

	/**
	 * Every screen opened from this tab slides in from the left; the transition is set on the
	 * hosting activity, since the fragment itself has no window.
	 */
	private void open(Intent intent) {
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
	}

	private void edit(int title, int hint, String content, int maxLength, int requestCode) {
		// Started from the fragment, so the result comes back to this fragment's onActivityResult
		// with the same request code.
		startActivityForResult(new Intent(getActivity(), InputActivity.class).putExtra(InputActivity.TITLE, getString(title)).putExtra(InputActivity.HINT, getString(hint))
				.putExtra(InputActivity.CONTENT, content).putExtra(InputActivity.MAX_LENGTH, maxLength), requestCode);
		getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
	}

	void uploadImageFromCamera() {
		cameraFile = new File(SnowMediaUtil.getTempDirectory(), "album_image_tmp" + System.currentTimeMillis() + ".jpg");
		// EXTRA_OUTPUT makes the camera write the picture into cameraFile instead of returning it
		// in the Intent, so onActivityResult only has to check that the file exists.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)).putExtra("return-data", false), CAMERA_REQUEST_CODE);
	}

	void uploadImageFromGallery() {
		// A custom picker action held to one picture by max_count; it returns the chosen paths as
		// the string array all_path, of which the first is used.
		startActivityForResult(new Intent("com.alrelio.weMission.ACTION_MULTIPLE_PICK").putExtra("max_count", 1), GALLERY_REQUEST_CODE);
	}

	/** Adds the picture to the album; the tab shows it when it resumes. */
	private void uploadImage(String path) {
		open(new Intent(getActivity(), DynamicUploadImageActivity.class).putExtra(DynamicUploadImageActivity.IMAGE, path)
				.putExtra(PublishBaseActivity.TITLE, getString(R.string.upload_picture)).putExtra(PublishBaseActivity.HINT, getString(R.string.post_dynamic_hint))
				.putExtra(PublishBaseActivity.MAX_LENGTH, 140));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EDIT_NAME_REQUEST_CODE:
		case EDIT_PERSONAL_WORDS_REQUEST_CODE:
			// Only InputActivity.RESULT_CODE carries an edit; any other result changes nothing.
			if (resultCode == InputActivity.RESULT_CODE) {
				// No endpoint for this is in the tree: the change is kept on this device only, until
				// the next getUserDetail reply brings back the server's value.
				String content = data.getStringExtra(InputActivity.CONTENT);
				// Both requests share one InputActivity result, so the request code decides which
				// field the text goes to.
				if (requestCode == EDIT_NAME_REQUEST_CODE) {
					SnowUser.getInstance().setName(content);
				} else {
					SnowUser.getInstance().setPersonalWords(content);
				}
				SnowUser.getInstance().saveUserData();
				bindData();
			}
			break;
		case CAMERA_REQUEST_CODE:
			// the camera writes the file; a cancelled capture leaves none
			if (cameraFile != null && cameraFile.exists()) {
				uploadImage(cameraFile.getAbsolutePath());
			}
			break;
		case GALLERY_REQUEST_CODE:
			// Without an Intent or an all_path array nothing is uploaded.
			if (data != null && data.getStringArrayExtra("all_path") != null) {
				uploadImage(data.getStringArrayExtra("all_path")[0]);
			}
			break;
		}
	}
}
