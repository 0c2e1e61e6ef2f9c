package com.alrelio.wemission.personal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUpdate;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.Version;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.InputActivity;

import java.util.Calendar;

import org.json.JSONObject;

public class VersionInfoActivity extends BaseActivity {

	/**
	 * Set in init and written by the checkUpdate callback, so init must have run before an update
	 * check.
	 */
	private TextView updateHintView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRightViewVisible(false);
		setTitle(R.string.version_info);
		setContentView(R.layout.activity_version_info);
		init();
	}

	private void init() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView versionView = (TextView) findViewById(R.id.version);
			versionView.setText(getString(R.string.version) + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView copyRightView = (TextView) findViewById(R.id.copyright);
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		if (currentYear == 2014) {
			copyRightView.setText(String.format(getString(R.string.copyright), currentYear));
		} else {
			copyRightView.setText(String.format(getString(R.string.copyright), "2014-" + currentYear));
		}
		updateHintView = (TextView) findViewById(R.id.version_hint);
	}

	public void userAgreement(View view) {
		startActivity(new Intent(this, AgreementActivity.class));
	}

	@SuppressLint("HandlerLeak")
	public void checkUpdate(View view) {
		// The Handler binds to the clicking thread's Looper, so handleMessage runs on the UI
		// thread and may touch views; a Version in msg.obj opens the update screen, a null one
		// shows the no-update hint.
		SnowUpdate.update(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Version version = (Version) msg.obj;
				if (null != version) {
					startActivity(new Intent(VersionInfoActivity.this, UpdateActivity.class).putExtra("version", version));
				} else {
					updateHintView.setText(R.string.no_update);
				}
			}
		});
	}

	public void feedback(View view) {
		startActivityForResult(new Intent(this, InputActivity.class).putExtra("title", getString(R.string.feedback)).putExtra("hint", getString(R.string.feed_back_hint)).putExtra("animationType", InputActivity.TYPE_HORIZONTAL).putExtra("maxlength", 1000), 100);
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && data != null) {
			String feedBack = data.getStringExtra("content");
			if (feedBack != null && !"".equals(feedBack)) {
				try {
					// The thank-you tip appears for any message the handler receives, without
					// reading it; errors while building the JSON or starting the post are printed
					// and dropped.
					SnowNet.postHttp("reportservice.svc/feedback", new JSONObject().put("content", feedBack), new Handler() {
						@Override
						public void handleMessage(Message msg) {
							SnowUtil.showTips(VersionInfoActivity.this, R.string.feed_back_thank);
						}
					}, false, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void weibo(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://weibo.example/u/1000000000")));
	}

	public void invitationCode(View view) {
		startActivity(new Intent(this, InvitationCodeActivity.class));
	}

}
