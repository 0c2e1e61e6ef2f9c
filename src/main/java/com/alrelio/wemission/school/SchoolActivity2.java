/*
 * Variant of the school picker that uses a cross as its back icon and plays the no_animation and
 * input_comment_out animations when it exits.
 */
package com.alrelio.wemission.school;

import android.os.Bundle;

import com.alrelio.wemission.R;
import com.alrelio.wemission.protocol.SnowIcon;

public class SchoolActivity2 extends SchoolActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconCross.ordinal());
	}
	
	@Override
	protected void loadOutTransition() {
		overridePendingTransition(R.anim.no_animation, R.anim.input_comment_out);
	}
	
}
