/*
 * Supplies the rows of the nearby-user list. It uses the same recycled-row pattern: six child
 * views are cached in a Tag together with the user last bound, and a row click opens that user's
 * detail screen. NearActivity owns the shared list, fills it, and also writes the public
 * coordinate fields. Each row shows name, gender, last login time, optional personal words, and
 * distance in kilometres to two decimals.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.NearUser;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowIconView;

import java.text.DecimalFormat;
import java.util.List;

public class NearUserAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private NearActivity activity;
    private List<NearUser> datas;
    /**
     * These are public so NearActivity can update them once a location arrives; bindData reads
     * neither.
     */
    public double longitude, latitude;
    /**
     * The pattern always gives two decimal places, so 1.234 is shown as "1.23".
     */
    private DecimalFormat decimalFormat;

    public NearUserAdapter(NearActivity activity, List<NearUser> datas, double longitude,double latitude) {
	super();
	this.activity = activity;
	inflater = LayoutInflater.from(activity);
	this.datas = datas;
	this.longitude = longitude;
	this.latitude = latitude;
	decimalFormat = new DecimalFormat("0.00");
    }

    @Override
    public int getCount() {
	return datas.size();
    }

    @Override
    public Object getItem(int position) {
	return null;
    }

    @Override
    public long getItemId(int position) {
	return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
	// A recycled row already has its Tag and listener, so only a newly inflated row gets them.
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.near_user_item, null);
	    convertView.setTag(new Tag(findViews(convertView), null));
	    convertView.setOnClickListener(this);
	}
	bindData(convertView, datas.get(position));
	return convertView;
    }

    private void bindData(View convertView, NearUser nearUser) {
	Tag tag = (Tag) convertView.getTag();
	View[] views = tag.views;

	ImageView iv = (ImageView)views[0];
	SnowMediaUtil.loadIcon(nearUser.UserIcon, 1,nearUser.UserGender,iv, false);

	TextView tv = (TextView) views[1];
	tv.setText(nearUser.UserName);
	SnowIconView genderView = (SnowIconView)views[2];
	// Any gender other than Male, including an unset value, gets the female background and icon.
	if(nearUser.UserGender==SnowType.GenderType.Male) {
	    genderView.setBackgroundResource(R.drawable.gender_male_shape);
	    // The icon code is picked by the enum's ordinal, so SnowIconCode must list its entries in
	    // the same order as SnowIconEnum.
	    genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
	}else {
	    genderView.setBackgroundResource(R.drawable.gender_female_shape);
	    genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
	}
	tv = (TextView) views[3];
	tv.setText(SnowUtil.formatDate((long) nearUser.LastLoginTime));

	tv = (TextView) views[4];
	tv.setText(nearUser.PersonalWords);
	// Visibility is set in both branches because a recycled row may have been hidden by an earlier
	// user.
	if(nearUser.PersonalWords==null||"".equals(nearUser.PersonalWords)) {
	    tv.setVisibility(View.GONE);
	}else {
	    tv.setVisibility(View.VISIBLE);
	}
	tv = (TextView) views[5];
	// Distance is divided by 1000.0 before formatting, so 2500 is shown as "2.50" followed by the
	// km string.
	tv.setText(decimalFormat.format(nearUser.Distance/1000.0)+activity.getString(R.string.km));

	// Rebinding points a recycled row's click at the user it now shows.
	tag.nearUser = nearUser;
	convertView.setTag(tag);
    }

    private View[] findViews(View convertView) {
	ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
	TextView name = (TextView)convertView.findViewById(R.id.name);
	SnowIconView gender = (SnowIconView)convertView.findViewById(R.id.gender);
	TextView time = (TextView)convertView.findViewById(R.id.time);
	TextView personal = (TextView)convertView.findViewById(R.id.personal_words);
	TextView distance = (TextView)convertView.findViewById(R.id.distance);
	// This order fixes the indices that bindData reads, from 0 for the icon to 5 for the distance.
	View[] views = { icon,name,gender,time,personal,distance };
	return views;
    }

    private class Tag {
	public View[] views;
	public NearUser nearUser;

	public Tag(View[] views, NearUser nearUser) {
	    super();
	    this.views = views;
	    this.nearUser = nearUser;
	}
    }

    @Override
    public void onClick(View view) {
	Tag tag = (Tag)view.getTag();
	// The detail screen gets the user's id under the "userID" extra.
	activity.startActivity(new Intent(activity,UserDetailActivity.class).putExtra("userID", tag.nearUser.UserID));
    }
}
