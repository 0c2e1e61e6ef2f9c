/*
 * Shows a menu of report reasons for a mission, mission comment, user, topic or topic comment, and
 * sends the chosen report. A caller builds it once with a Context and then calls report(), which
 * records the target id and service path before opening the menu. Choosing a fixed reason posts
 * the id and reason straight away. Choosing Other opens ReportActivity with the same id and path,
 * where the user types a description.
 */
package com.alrelio.wemission.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Report implements IOS7Menu.OnMenuItemClickListener {
	
	/**
	 * Values a caller passes to report() to select the service path; they are separate from
	 * SnowType.ReportType, which supplies the reason ids sent to the server.
	 */
	public static class ReportType{
		public static final int TYPE_REPORT_MISSION = 1;
		public static final int TYPE_REPORT_MISSION_COMMENT = 2;
		public static final int TYPE_REPORT_USER = 3;
		public static final int TYPE_REPORT_TOPIC = 4;
		public static final int TYPE_REPORT_TOPIC_COMMENT = 5;
	}
	
	private Context context;
	private IOS7Menu reportMenu;
	private String id;
	private String url;
	
	/**
	 * Builds the menu once, with four items whose menuId is a SnowType.ReportType reason. This
	 * object listens for clicks, so a click is always handled with the id and url from the latest
	 * report() call.
	 */
	public Report(Context context){
		this.context = context;
		reportMenu = new IOS7Menu(context);
		List<IOS7Menu.MenuItem> menuItems = new ArrayList<IOS7Menu.MenuItem>();
		menuItems.add(new IOS7Menu.MenuItem(SnowType.ReportType.Fraud, context.getString(R.string.report1)));
		menuItems.add(new IOS7Menu.MenuItem(SnowType.ReportType.Pormographic, context.getString(R.string.report2)));
		menuItems.add(new IOS7Menu.MenuItem(SnowType.ReportType.Harasssment, context.getString(R.string.report3)));
		menuItems.add(new IOS7Menu.MenuItem(SnowType.ReportType.Other, context.getString(R.string.report4)));
		reportMenu.addMenuItems(menuItems);
		reportMenu.setOnMenuItemClickListener(this);
	}
	
	/**
	 * Stores id and the service path chosen by type, then shows the menu. Both fields must be set
	 * here before any click, because onMenuItemClick only reads them.
	 */
	public void report(int type, String id){
		this.id = id;
		switch (type) {
		case ReportType.TYPE_REPORT_MISSION:
			url = "missionservice.svc/reportMission";
			break;
		case ReportType.TYPE_REPORT_MISSION_COMMENT:
			url = "missionservice.svc/reportMissionComment";
			break;
		case ReportType.TYPE_REPORT_USER:
			url = "userservice.svc/reportUser";
			break;
		case ReportType.TYPE_REPORT_TOPIC:
			url = "forumservice.svc/reportTopic";
			break;
		case ReportType.TYPE_REPORT_TOPIC_COMMENT:
			url = "forumservice.svc/reportTopicComment";
			break;
		}
		reportMenu.show();
	}

	/**
	 * Handles a menu choice using the id and url saved by report().
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
		// A fixed reason needs no text, so it is posted at once as {"id", "reason"}.
		if (menuItem.menuId != SnowType.ReportType.Other){
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", id);
				jsonObject.put("reason", menuItem.menuId);
				// The handler does not inspect msg; any message it receives shows the success tip.
				SnowNet.postHttp(url, jsonObject, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						SnowUtil.showTips(context, R.string.report_success);
					}
				}, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else{
			// the last menu item opens a free-text report screen
			context.startActivity(new Intent(context, ReportActivity.class).putExtra(ReportActivity.REPORT_ID, id).putExtra(ReportActivity.REPORT_URL, url));
			// The enter animation pairs with ReportActivity.loadOutTransition, which uses
			// input_comment_out on exit. The cast fails when context is not an Activity; the
			// exception is caught, so the screen still opens, only without the custom animation.
			try{
				((Activity)context).overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
