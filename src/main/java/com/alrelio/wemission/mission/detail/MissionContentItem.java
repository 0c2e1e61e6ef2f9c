/*
 * Compound row that inflates mission_content_item into itself, sets the app typeface on the icon
 * text view and shows the location icon code in it. setText fills the separate text view.
 */
package com.alrelio.wemission.mission.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowSystem;
import com.alrelio.wemission.protocol.SnowIcon;

public class MissionContentItem extends LinearLayout {
	
	TextView icon;
	TextView content;


	@SuppressLint("InflateParams") 
	public MissionContentItem(Context context) {
		super(context);
		
		View view = LayoutInflater.from(context).inflate(R.layout.mission_content_item, null);
		addView(view);
		
		icon = (TextView) findViewById(R.id.missionContentItemIcon);
		icon.setTypeface(SnowSystem.getTypeface());
		icon.setText(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconLocation.ordinal()]);
		
	}
	
	public void setIcon(String icon) {
	}
	
	public void setText(String text) {
		// The text view is looked up on every call instead of being kept in the content field.
		TextView content = (TextView) findViewById(R.id.missionContentItemText);
		content.setText(text);
	}
}
