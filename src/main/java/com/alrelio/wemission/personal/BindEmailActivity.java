package com.alrelio.wemission.personal;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.view.InputActivity;

/**
 * Entry of the e-mail address to bind, prefilled with the current one: the input screen, sliding
 * down. The typed address goes back to SettingActivity as the "content" extra, which posts it
 * (again, to resend the activation mail); leaving returns no Intent.
 */
public class BindEmailActivity extends InputActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// EmailStatus: 0 unbound, 1 bound but not activated, 2 activated
		int status = SnowUser.getInstance().getEmailStatus();
		int hint = status == 1 ? R.string.bind_email_not_actived : status == 2 ? R.string.email_has_binded : R.string.input_email_hint;
		// These extras go on this screen's own Intent before super.onCreate, which builds the
		// input screen from them; the limit is 100 characters.
		getIntent().putExtra(TITLE, getString(R.string.bind_email)).putExtra(HINT, getString(hint)).putExtra(MAX_LENGTH, 100)
				.putExtra(ANIMATION_TYPE, TYPE_VERTICAL).putExtra(CONTENT, SnowUser.getInstance().getEmail());
		super.onCreate(savedInstanceState);
		EditText contentEdit = (EditText) findViewById(R.id.content);
		// Only after super.onCreate does the content field exist; this switches it to the e-mail
		// keyboard.
		contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The cursor goes after the prefilled address.
		contentEdit.setSelection(contentEdit.getText().length());
	}
}
