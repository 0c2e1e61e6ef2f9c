/*
 * Supplies image cells for a topic's image grid. Each string in the list becomes a fixed-size,
 * center-cropped ImageView tagged with that string. Tapping a cell opens SnowGalleryActivity with
 * the whole list and the tapped item's index. When a GridView is given, its width is set to the
 * image count times (padding + image size), so the grid is as wide as its images.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.view.SnowGalleryActivity;

import java.util.ArrayList;
import java.util.List;

public class TopicImageAdapter extends BaseAdapter implements View.OnClickListener{
	protected AbsListView.LayoutParams topicImageLayoutParams;
	protected Context context;
	protected List<String> datas;
	protected GridView gridView;

	public TopicImageAdapter(Context context, List<String> datas){
		this(context, datas, null);
	}
	
	public TopicImageAdapter(Context context, List<String> datas, GridView gridView){
		super();
		this.context= context;
		this.datas=  datas;
		// Width and height come from the same dimension, so each cell is square.
		topicImageLayoutParams = new AbsListView.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.k_topic_image_size),context.getResources().getDimensionPixelSize(R.dimen.k_topic_image_size));
		this.gridView = gridView;
		if(this.gridView != null && datas != null){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gridView.getLayoutParams();
			// For example, 3 images with padding 8 px and size 80 px give a width of 264 px. The
			// cast requires the grid to sit in a RelativeLayout.
			params.width = datas.size() * (context.getResources().getDimensionPixelSize(R.dimen.k_padding)+context.getResources().getDimensionPixelSize(R.dimen.k_topic_image_size));
			gridView.setLayoutParams(params);
		}
	}
	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// Views are built and wired only when none is recycled, so each view gets one click
			// listener.
			convertView = new ImageView(context);
			((ImageView)convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setLayoutParams(topicImageLayoutParams);
			convertView.setClickable(true);
			convertView.setOnClickListener(this);
		}
		((ImageView)convertView).setImageBitmap(null);
		SnowMediaUtil.loadImage(datas.get(position), 4, (ImageView)convertView, true);
		// The tag is what onClick uses to find the tapped image's index.
		convertView.setTag(datas.get(position));
		return convertView;
	}

	@Override
	@SuppressLint("HandlerLeak")
	public void onClick(View v) {
		final String imageID = (String)v.getTag();
		// indexOf returns the first match, so with duplicate entries the gallery opens at the
		// first one. The cast requires the list to be an ArrayList.
		context.startActivity(new Intent(context, SnowGalleryActivity.class).putExtra("paths",(ArrayList<String>) datas).putExtra("currentItem", datas.indexOf(imageID)));
		((Activity)context).overridePendingTransition(R.anim.gallery_in, R.anim.no_animation);
	}
	
	/**
	 * Resizes the grid but does not notify the view. Cells change only after notifyDataSetChanged
	 * is called.
	 */
	public void setData(List<String> datas){
		this.datas = datas;
		if(this.gridView != null && datas != null){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gridView.getLayoutParams();
			params.width = datas.size() * (context.getResources().getDimensionPixelSize(R.dimen.k_padding)+context.getResources().getDimensionPixelSize(R.dimen.k_topic_image_size));
			gridView.setLayoutParams(params);
		}
	}
}
