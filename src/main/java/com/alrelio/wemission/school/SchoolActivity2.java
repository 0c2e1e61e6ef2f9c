package com.alrelio.wemission.school;

import android.os.Bundle;

import com.alrelio.wemission.R;

public class SchoolActivity2 extends SchoolActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same screen as SchoolActivity, with a different back icon.
		setBackViewIcon(36);
	}
	
	@Override
	protected void loadOutTransition() {
		overridePendingTransition(R.anim.no_animation, R.anim.input_comment_out);
	}
	
}
