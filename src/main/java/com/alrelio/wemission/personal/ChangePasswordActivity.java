/*
 * Collects an old password, a new password and its repeat, checks them, and hands them back to the
 * caller as an activity result instead of sending them itself. When the user has no password yet,
 * the screen becomes a set-password form: the old-password row and its separator are hidden and
 * the old password is not required. Validation runs in order and stops at the first failure with a
 * tip: old password present when required, new password non-empty, at least 6 characters, and
 * equal to the repeat.
 */
package com.alrelio.wemission.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.BaseActivity;

public class ChangePasswordActivity extends BaseActivity {
	public static final String OLD_PASSWORD = "oldPassword";
	public static final String NEW_PASSWORD = "newPassword";
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText repNewPasswordEdit;

	private View oldPasswordView;
	private View oldPasswordSeparator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconCheck.ordinal());
		oldPasswordEdit = (EditText) findViewById(R.id.password);
		newPasswordEdit = (EditText) findViewById(R.id.new_password);
		repNewPasswordEdit = (EditText) findViewById(R.id.rep_new_password);
		oldPasswordView = findViewById(R.id.password_view);
		oldPasswordSeparator = findViewById(R.id.password_separator);
		// A non-zero flag from SnowUser means a password is already set, so the old password is
		// required.
		if (SnowUser.getInstance().getPasswordSet() != 0) {
			setTitle(R.string.change_password);
		} else {
			setTitle(R.string.set_password);
			oldPasswordView.setVisibility(View.GONE);
			oldPasswordSeparator.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onBackViewClicked(View view) {
		super.onBackViewClicked(view);
		// Shows a cancel tip after the parent's back handling whenever the user backs out.
		SnowUtil.showTips(this, R.string.cancel_cahange);
	}

	@Override
	protected void onRightViewClicked(View view) {
		String oldPassword = oldPasswordEdit.getText().toString();
		if (SnowUser.getInstance().getPasswordSet() != 0
				&& "".equals(oldPassword)) {
			SnowUtil.showTips(this, R.string.plese_input_old_password);
			return;
		}

		String newPassword = newPasswordEdit.getText().toString();
		if ("".equals(newPassword)) {
			SnowUtil.showTips(this, R.string.plese_input_new_password);
			return;
		} else if (newPassword.length() < 6) {
			SnowUtil.showTips(this, R.string.mimataiduan);
			return;
		}

		String repPassword = repNewPasswordEdit.getText().toString();
		if (!repPassword.equals(newPassword)) {
			SnowUtil.showTips(this, R.string.eeeeeee);
			return;
		}
		// Result code 1893 carries both passwords under the OLD_PASSWORD and NEW_PASSWORD keys for
		// the caller to act on.
		setResult(1893, new Intent().putExtra(
				OLD_PASSWORD, oldPassword).putExtra(NEW_PASSWORD, newPassword));
		// Calls the parent's back handler directly, skipping this class's override so a successful
		// submit shows no cancel tip.
		super.onBackViewClicked(null);
	}
}
