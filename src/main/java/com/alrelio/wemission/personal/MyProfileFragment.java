package com.alrelio.wemission.personal;

import android.support.v4.app.Fragment;

/**
 * Placeholder so the tree compiles: the "me" tab, filled in later.
 */
public class MyProfileFragment extends Fragment {

	void uploadImageFormCamera() {
	}

	void uploadImageFormGallery() {
	}
}
