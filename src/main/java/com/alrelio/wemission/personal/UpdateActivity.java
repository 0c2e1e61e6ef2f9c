/*
 * Shows a new release described by a Version passed in the launching Intent, lets the user
 * download its package to external storage, and hands the file to the system installer. onCreate
 * reads the Version first, then init builds a size label and a list with one row per line of
 * whatsNews. Tapping the button runs download, whose background task streams the file and reports
 * byte totals or negative status codes to the progress bar and hint text, then calls installApk.
 * onResume relabels the button as install when the saved file already has the offered versionCode,
 * so a tap skips the download.
 */
package com.alrelio.wemission.personal;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.Version;
import com.alrelio.wemission.view.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class UpdateActivity extends BaseActivity {

	/**
	 * Extra key under which the caller puts the serialized Version.
	 */
	public static final String VERSION = "version";
	private Version version;
	private Button downloadButton;
	private TextView hintView;
	private PackageManager pm;
	private ProgressBar progress;
	private File apkFile;
	private float textSize;
	private int textColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init, which dereferences version; a missing intent or extra goes to the
		// back handler instead.
		checkIntent();
		setRightViewVisible(false);
		setTitle(R.string.discover_new_version);
		setContentView(R.layout.activity_update);
		init();
	}

	private void init() {
		final String[] lines = version.whatsNews.split("\n");
		pm = getPackageManager();
		apkFile = new File(Environment.getExternalStorageDirectory(),
				"weMission.apk");
		// Converted from pixels to sp by dividing by scaledDensity, because setTextSize takes sp.
		this.textSize = this.getResources().getDimension(
				R.dimen.k_sub_text_font)
				/ this.getResources().getDisplayMetrics().scaledDensity;
		// The size label after this line converts bytes to megabytes with two decimals, so 5242880
		// bytes shows as 5.00MB.
		this.textColor = this.getResources().getColor(R.color.drak_gray_color);
		((TextView) this.findViewById(R.id.size))
				.setText(String
						.valueOf(getString(R.string.app_size))
						.concat(new DecimalFormat("0.00").format(version.size
								/ 1024f/1024)).concat("MB"));
		ListView list = (ListView) findViewById(R.id.list);
		hintView = (TextView) findViewById(R.id.dwonloading);
		TextView head = new TextView(this);
		head.setTextColor(this.textColor);
		head.setTextSize(this.textSize);
		head.setClickable(true);
		head.setText(String.format(getString(R.string.app_new_version),
				version.versionName));
		// The header takes list position 0, yet getView receives adapter positions counted from
		// the first note, so lines[position] needs no offset.
		list.addHeaderView(head);
		list.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new TextView is built only when no recycled view is offered; the text is reset
				// every time.
				if (null == convertView) {
					TextView desc = new TextView(UpdateActivity.this);
					desc.setTextColor(UpdateActivity.this.textColor);
					desc.setTextSize(UpdateActivity.this.textSize);
					convertView = desc;
					convertView.setClickable(true);
				}
				((TextView) convertView).setText(lines[position]);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return lines.length;
			}
		});
		progress = (ProgressBar) findViewById(R.id.progress1);
		downloadButton = (Button) findViewById(R.id.update);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
	}

	private void download() {
		// The button label picks the action: the update string starts a download, the install
		// string opens the saved file, and a hidden button or any other label does nothing.
		if (downloadButton.getVisibility() == View.VISIBLE
				&& getString(R.string.update).equals(
						downloadButton.getText().toString()))
			new AsyncTask<Void, Integer, Void>() {
				protected void onPreExecute() {
					// Hiding the button blocks a second download while this one runs, since
					// download requires it visible.
					downloadButton.setVisibility(View.INVISIBLE);
					hintView.setText(R.string.updateing);

					// Provisional maximum from the advertised size, replaced by Content-Length
					// once the response arrives.
					progress.setMax(version.size);
					// Removes an earlier download so the new file starts empty.
					if (apkFile.exists())
						apkFile.delete();
					try {
						apkFile.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
				};

				@Override
				protected void onPostExecute(Void result) {
					// Runs after failures too; installApk acts only if the file exists, and both
					// failure paths delete it.
					installApk();
				}

				// Negative values are status codes: -1/-2 failure, -3 download finished
				@Override
				protected void onProgressUpdate(Integer... values) {
					// Non-negative values are running totals of bytes received.
					switch (values[0]) {
					case -1:
						SnowUtil.showTips(UpdateActivity.this,
								R.string.download_failed);
						break;
					case -2:
						SnowUtil.showTips(UpdateActivity.this,
								R.string.download_failed);
						break;
					case -3:
						hintView.setText(R.string.installing);
						break;
					default:
						progress.setProgress(values[0]);
						break;
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					HttpURLConnection connection = null;
					InputStream inStream = null;
					FileOutputStream fos = null;
					try {
						connection = (HttpURLConnection) new URL(version.url)
								.openConnection();
						connection.setDoInput(true);
						connection.setRequestMethod("GET");
						// Only HTTP 200 counts as success; any other code reports -2.
						if (connection.getResponseCode() == 200) {
							progress.setMax(connection.getContentLength());
							inStream = connection.getInputStream();
							// Initial buffer size; len is then reused for each read's byte count.
							int len = 8196;
							byte[] buffer = new byte[len];
							int currentLen = 0;
							fos = new FileOutputStream(apkFile);
							while ((len = inStream.read(buffer)) != -1) {
								currentLen += len;
								// Totals accumulate, so reads of 8196 then 500 bytes publish 8196
								// then 8696.
								publishProgress(currentLen);
								fos.write(buffer, 0, len);
							}
							publishProgress(-3);
							// Pauses a second so the installing hint is visible before
							// onPostExecute opens the installer.
							SystemClock.sleep(1000);
						} else {
							// no file left, so onPostExecute opens no installer
							apkFile.delete();
							publishProgress(-2);
						}
					} catch (Exception e) {
						// Any exception, even mid-stream, drops the partial file and reports -1.
						apkFile.delete();
						publishProgress(-1);
						e.printStackTrace();
					} finally {
						// Each close has its own try, so one failure, or a resource never opened,
						// does not skip the others.
						try {
							inStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							connection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return null;
				}
			}.execute();
		else if (downloadButton.getVisibility() == View.VISIBLE
				&& getString(R.string.install).equals(
						downloadButton.getText().toString())) {
			installApk();
		}
	}

	private void installApk() {
		if (apkFile.exists()) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			// A file Uri of the saved package, typed as an Android package archive so the
			// installer handles it.
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Shown again on every resume, such as on returning from the installer.
			downloadButton.setVisibility(View.VISIBLE);
			PackageInfo pinfo = pm.getPackageArchiveInfo(
					apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
			// Equal codes mean the offered version is already saved; a missing or unreadable file
			// makes pinfo null and the catch leaves the label unchanged.
			if (version.versionCode == pinfo.versionCode)
				downloadButton.setText(R.string.install);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkIntent() {
		Intent intent = getIntent();
		if (null == intent) {
			// Leaves through the back handler when no Version is available.
			onBackViewClicked(null);
		} else {
			version = (Version) intent.getSerializableExtra(VERSION);
			if (null == version) {
				onBackViewClicked(null);
			}
		}
	}

}
