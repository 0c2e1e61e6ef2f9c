/*
 * Settings screen that shows the user's email binding and password state from the SnowUser
 * singleton and lets the user bind an email, set or change the password, clear cached files, log
 * out or rate the app. Binding and password changes open another activity for a result, then post
 * the entered value to the server in onActivityResult and update SnowUser and the screen when the
 * reply code is 200. A broadcast receiver, registered in onResume and unregistered in onPause,
 * catches account-bind notifications so the email line updates while the screen is open. Both
 * menus feed onMenuItemClick: id 1 confirms cache cleaning and id 2 sends the user to set a
 * password before logging out.
 */
package com.alrelio.wemission.personal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrolix.view.IOS7Dialog;
import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SHA1;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowNotification;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.main.LoginActivity;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowLine;

import java.io.File;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements IOS7Menu.OnMenuItemClickListener {

	public static final int BIND_EMAIL_REQUEST_CODE = 1111;
	public static final int CHANGE_PASSWORD_REQUEST_CODE = 1112;
	
	private TextView bindEmailStatusView;
	private String email;
	private int emailStatus;
	private IOS7Menu cleanCacheMenu;
	private PopupWindow cleanCacheWindow;
	private ProgressBar cleanCacheProgress;
	private TextView cleanCacheTitle;
	private SnowLine cleanCacheSuccess;
	private SnowLine changePasswordView;
	private IOS7Menu setPasswordMenu;
	
	/**
	 * Reads the notification JSON from the "content" extra and acts only on type
	 * AccountBindNotification. It stores the bound account and sets email status 2, the value
	 * onResume treats as bound and displays as the address. A parse failure is only logged.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject jsonObject = new JSONObject(intent.getStringExtra("content"));
				if("AccountBindNotification".equals(jsonObject.opt("NotificationType"))){
					String account = jsonObject.optString("Account");
					if(account != null && !"".equals(account)){
						bindEmailStatusView.setText(account);
						SnowUser.getInstance().setEmail(account);
						SnowUser.getInstance().setEmailStatus(2);
					}
					// Stops lower-priority receivers of an ordered broadcast from also handling
					// this bind notification; the filter's priority of 1000 puts this receiver
					// ahead of them.
					abortBroadcast();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	private IntentFilter filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		setTitle(R.string.settings);
		setRightViewVisible(false);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Email status 0 shows "not bound", 1 shows "not activated", and any other value shows the
		// stored address.
		if(SnowUser.getInstance().getEmailStatus() == 0) 
			bindEmailStatusView.setText(R.string.not_bind);
		else if(SnowUser.getInstance().getEmailStatus() == 1){
			bindEmailStatusView.setText(getResources().getString(R.string.not_active));
		} else bindEmailStatusView.setText(SnowUser.getInstance().getEmail());
		// A passwordSet of 0 means no password has been set yet, so the row offers "set" rather
		// than "change".
		if(SnowUser.getInstance().getPasswordSet() != 0) changePasswordView.setSnowLineText(getString(R.string.change_password));
		else changePasswordView.setSnowLineText(getString(R.string.set_password));
		// filter is built in init, which onCreate runs before the first onResume. Only senders
		// holding BROADCAST_PERMISSION can reach this receiver, and every registration here is
		// paired with the unregister in onPause.
		registerReceiver(messageReceiver, filter, ContextUtil.BROADCAST_PERMISSION, null);
	}
	
	@SuppressLint("InflateParams")
	private void init(){
		bindEmailStatusView = (TextView) findViewById(R.id.bind_email_status);
		cleanCacheMenu = new IOS7Menu(this);
		cleanCacheMenu.addMenuItem(new IOS7Menu.MenuItem(1, getString(R.string.ok)));
		cleanCacheMenu.setTitle(getString(R.string.clean_cache_menu_title));
		cleanCacheMenu.setOnMenuItemClickListener(this);
		View cleanCacheView = LayoutInflater.from(this).inflate(R.layout.clean_cache, null);
		cleanCacheWindow = new PopupWindow(cleanCacheView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		cleanCacheWindow.setFocusable(true);
		cleanCacheProgress = (ProgressBar)cleanCacheView.findViewById(R.id.progress);
		cleanCacheTitle = (TextView)cleanCacheView.findViewById(R.id.title);
		cleanCacheSuccess = (SnowLine)cleanCacheView.findViewById(R.id.success);
		changePasswordView = (SnowLine) findViewById(R.id.change_password_view);
		
		setPasswordMenu = new IOS7Menu(this);
		setPasswordMenu.addMenuItem(new IOS7Menu.MenuItem(2, getString(R.string.ok)));
		setPasswordMenu.setTitle(getString(R.string.set_password_menu_title));
		setPasswordMenu.setOnMenuItemClickListener(this);
		filter = new IntentFilter("com.alrelio.wemission.message");
		// High priority so this receiver is offered ordered broadcasts before other receivers of
		// the same action and can abort them.
		filter.setPriority(1000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(messageReceiver);
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case BIND_EMAIL_REQUEST_CODE:
			if(data != null){
				String email = data.getStringExtra("content");
				// Re-entering the address that is already bound and confirmed (status 2) sends no
				// request.
				if(email.equals(SnowUser.getInstance().getEmail()) && SnowUser.getInstance().getEmailStatus() == 2) break;
				if(!isEmail(email)) { SnowUtil.showTips(this, R.string.mail_format_error); break; }
				if(email == null || "".equals(email)) return;
				JSONObject params = new JSONObject();
				try {
					params.put("email", email);
					SnowNet.postHttp("accountservice.svc/bindEmail", params, new Handler(){

						@Override
						public void handleMessage(Message msg) {
							// Only reply code 200 changes state: status becomes 1 (not yet
							// activated), the address is saved locally, and a dialog that cannot
							// be cancelled names the address the mail went to.
							if(msg.what == 200 ){
								SnowUser.getInstance().setEmailStatus(1);
								SnowUser.getInstance().setEmail(email);
								SnowUser.getInstance().saveUserData();
								bindEmailStatusView.setText(getResources().getString(R.string.not_active));
								IOS7Dialog dialog = new IOS7Dialog(SettingActivity.this, IOS7Dialog.STYLE_PROMOT);
								dialog.setCancelable(false);
								dialog.setTitle(String.format(getString(R.string.bind_email_dialog_title), email));
								dialog.show();
							}
						}
						
					}, false, true);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
			break;
		case CHANGE_PASSWORD_REQUEST_CODE:
			if(data != null){
				final String password = data.getStringExtra("newPassword");
				if(password == null || "".equals(password)) return;
				String oldPassword;
				// With no password set yet, the stored password is sent as the old one unchanged;
				// otherwise the typed old password is SHA-1 digested, like the new one below.
				if(SnowUser.getInstance().getPasswordSet() == 0) oldPassword = SnowUser.getInstance().getPassword();
				else oldPassword = SHA1.SHA1Digest(data.getStringExtra("oldPassword"));
				try {
					JSONObject params = new JSONObject();
					params.put("account", SnowUser.getInstance().getUserID() + "");
					params.put("password", oldPassword);
					params.put("newPassword", SHA1.SHA1Digest(password));
					SnowNet.postHttps("loginservice.svc/modifyPassword", params, new Handler(){

						@Override
						public void handleMessage(Message msg) {
							switch(msg.what){
							case 200:
								SnowUser.getInstance().setPasswordSet(1);
								// passwordSet was just set to 1, so this always takes the "change
								// password" label.
								if(SnowUser.getInstance().getPasswordSet() != 0) changePasswordView.setSnowLineText(getString(R.string.change_password));
								else changePasswordView.setSnowLineText(getString(R.string.set_password));
								break;
							}
						}
						
					}, false, false);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		
	}
	
	public boolean isEmail(String email) {  

		String str="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";  

		Pattern p = Pattern.compile(str);  

		Matcher m = p.matcher(email);  

		return m.matches();  

	}
	
	public void bindEmail(View view){
		startActivityForResult(new Intent(this, BindEmailActivity.class), BIND_EMAIL_REQUEST_CODE);
	}
	
	public void changePassword(View view){
		startActivityForResult(new Intent(this, ChangePasswordActivity.class), CHANGE_PASSWORD_REQUEST_CODE);
	}
	
	public void cleanCache(View view){
		cleanCacheMenu.show();
	}
	
	public void versionInfo(View view){
		startActivity(new Intent(this, VersionInfoActivity.class));
	}
	
	@SuppressLint("HandlerLeak")
	public void exitCurrentAccount(View view){
		// A user with no password set is asked to set one first, through the id 2 menu item,
		// instead of being logged out.
		if(SnowUser.getInstance().getPasswordSet() == 0) {
			setPasswordMenu.show();
		} else {
			try {
				SnowNet.getHttps("loginservice.svc/logout", new Handler(){
					
					// Runs on any reply, whatever its code: it clears the saved password, shuts
					// down notifications, finishes every activity and opens the login screen.
					@Override
					public void handleMessage(Message msg) {
						SnowUser.getInstance().setPassword("");
						SnowNotification.getInstance().uninit();
						ContextUtil.getInstance().finishAllActivity();
						startActivity(new Intent(SettingActivity.this, LoginActivity.class));
					}
					
				}, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
		switch(menuItem.menuId){
		case 1:
			// Id 1 only comes from cleanCacheMenu and id 2 only from setPasswordMenu, so one
			// listener serves both.
			cleanCache();
			break;
		case 2:
			startActivityForResult(new Intent(this, ChangePasswordActivity.class), CHANGE_PASSWORD_REQUEST_CODE);
			break;
		default:
			break;
		}
	}
	
	private void cleanCache(){
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				cleanCacheProgress.setVisibility(View.VISIBLE);
				cleanCacheSuccess.setVisibility(View.GONE);
				cleanCacheTitle.setText(R.string.cleaning);
				// A bare new View is passed because showAtLocation only uses it to get a window
				// token, and the popup fills the screen.
				cleanCacheWindow.showAtLocation(new View(SettingActivity.this), Gravity.CENTER, 0, 0);
			}
			
			@Override
			protected void onPostExecute(Void result) {
				cleanCacheWindow.dismiss();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// The sleeps before and after the deletion keep the "cleaning" and "success"
				// states on screen for at least a second each, even when there is little to
				// delete.
				SystemClock.sleep(1000);
				File file = new File(Environment.getExternalStorageDirectory(), "weMission");
				LinkedList<File> files = new LinkedList<>();
				files.add(file);
				// Breadth-first walk using the list as a queue. Files are deleted as they are
				// found, subdirectories are queued, and directories themselves are kept.
				while(!files.isEmpty()){
					File[] children = files.poll().listFiles();
					// missing or unreadable directory
					if(children == null) continue;
					for(File f : children)
						if(f.isDirectory()) files.add(f); else f.delete();
				}
				// Switches the popup to the success state before the final pause; onPostExecute
				// then dismisses it.
				publishProgress();
				SystemClock.sleep(1000);
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Void... values) {
				cleanCacheProgress.setVisibility(View.GONE);
				cleanCacheSuccess.setVisibility(View.VISIBLE);
				cleanCacheTitle.setText(R.string.clean_success);
			}
			
		}.execute();
	}

	public void score(View view) {
		// The market: scheme asks an installed app store to open this package's listing; NEW_TASK
		// starts it in its own task.
		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
}
