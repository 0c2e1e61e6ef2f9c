/*
 * Shows the user agreement by loading the terms-of-use page from the app's server address in a
 * WebView. The progress callback on the WebChromeClient is left empty.
 */
package com.alrelio.wemission.personal;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.view.BaseActivity;

public class AgreementActivity extends BaseActivity {
	private WebView agreementView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRightViewVisible(false);
		setTitle(R.string.user_agreement);
		setContentView(R.layout.activity_agreement);
		agreementView = (WebView) findViewById(R.id.agreement);
		agreementView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
		// Built from SnowNet.baseAddr over plain http, so the page follows whatever server address
		// SnowNet holds.
		agreementView.loadUrl("http://" + SnowNet.baseAddr + "/app/termofuse");
	}
}
