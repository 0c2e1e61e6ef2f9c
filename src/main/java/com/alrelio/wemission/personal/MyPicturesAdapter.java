/*
 * Backs a grid of square photo cells for the profile screen, showing up to seven album photos plus
 * one trailing "add" cell, or at most eight cells in all. Cell size is a quarter of the screen
 * width, fixed once in the constructor. Tapping a photo opens AlbumGalleryActivity on the full
 * list at that photo's index. Tapping the add cell shows a two-item menu whose choice is passed
 * back to the owning MyProfileFragment to start a camera or gallery upload. The list is held by
 * reference, so callers must call notifyDataSetChanged after changing it.
 */
package com.alrelio.wemission.personal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.protocol.PhotoAlbum;
import com.alrelio.wemission.view.AlbumGalleryActivity;

import java.util.ArrayList;
import java.util.List;

public class MyPicturesAdapter extends BaseAdapter implements View.OnTouchListener, View.OnClickListener, IOS7Menu.OnMenuItemClickListener {

	protected List<PhotoAlbum> datas;
	private LayoutInflater inflater;
	/**
	 * Side length in pixels of every cell: screen width divided by 4, so a 1080-pixel-wide screen
	 * gives 270-pixel cells.
	 */
	protected int itemSize;
	private MyProfileFragment fragment;
	private IOS7Menu menu;
	
	public MyPicturesAdapter(MyProfileFragment fragment, List<PhotoAlbum> datas) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(this.fragment.getActivity());
		this.datas = datas;
		itemSize = this.fragment.getResources().getDisplayMetrics().widthPixels / 4;
		// Menu item ids 1 and 2 are the values onMenuItemClick switches on to pick camera or
		// gallery.
		menu = new IOS7Menu(this.fragment.getActivity());
		menu.addMenuItem(new IOS7Menu.MenuItem(1, fragment.getString(R.string.camera)));
		menu.addMenuItem(new IOS7Menu.MenuItem(2, fragment.getString(R.string.gallery)));
		menu.setOnMenuItemClickListener(this);
	}
	
	@Override
	public int getCount() {
		// One extra cell for the add button, capped at eight: 3 photos give 4 cells with the add
		// cell at position 3, while 10 photos give 8 cells with the add cell at position 7 and
		// photos 7 to 9 not shown.
		return datas.size() <= 7 ? datas.size() + 1 : 8;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The add cell's position always gets a freshly inflated view instead of a recycled one.
		if(convertView == null || position == datas.size()){
			convertView = inflater.inflate(R.layout.picture_item, null);
			// AbsListView params because the cell sits directly in a list-style parent; both sides
			// use itemSize so cells stay square.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemSize, itemSize);
			convertView.setLayoutParams(params);
			Tag tag = new Tag();
			tag.imageView = (ImageView)convertView.findViewById(R.id.image);
			// The adapter itself handles clicks, and onClick tells the two kinds apart by view id.
			tag.imageView.setOnClickListener(this);
			tag.addView = convertView.findViewById(R.id.add);
			tag.addView.setOnTouchListener(this);
			tag.addView.setOnClickListener(this);
			tag.moreView = convertView.findViewById(R.id.more);
			convertView.setTag(tag);
		}
		bindData(convertView, position);
		return convertView;
	}

	private void bindData(View convertView, int position){
		Tag tag = (Tag)convertView.getTag();
		tag.moreView.setVisibility(View.GONE);
		// Matches the add-cell rule in getCount: with 5 photos position 5 is the add cell, and
		// with 8 or more photos position 7 is, replacing that photo.
		if((position == datas.size() && datas.size() <= 7) || position == 7){
			tag.imageView.setImageBitmap(null);
			tag.imageView.setImageBitmap(BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_picture_add_bg));
			tag.addView.setVisibility(View.VISIBLE);
		}else{
			SnowMediaUtil.loadImage(datas.get(position).Image, 4, tag.imageView, true);
			// The photo object is stored on the image view so onClick can recover its index with
			// indexOf.
			tag.imageView.setTag(datas.get(position));
			tag.addView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * View holder kept in the cell's tag so rebinding avoids repeated findViewById calls.
	 */
	private class Tag{
		public ImageView imageView;
		public View addView;
		public View moreView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.image:
			ArrayList<String> paths = new ArrayList<>();
			for(PhotoAlbum photoAlbum : datas)
				paths.add(photoAlbum.Image);
			// The whole list goes in the extras, with currentItem as the index of the tapped
			// photo. The cast needs datas to really be an ArrayList at runtime.
			fragment.startActivity(new Intent(fragment.getActivity(), AlbumGalleryActivity.class).putExtra("pictureNum", SnowUser.getInstance().getImageCount()).putExtra("userID", SnowUser.getInstance().getUserID()).putExtra("initDatas", (ArrayList<PhotoAlbum>)datas).putExtra("currentItem", datas.indexOf(v.getTag())));
			fragment.getActivity().overridePendingTransition(R.anim.gallery_in, R.anim.no_animation);
			break;
		case R.id.add:
			menu.show();
			break;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gives the add view pressed-state feedback by darkening its text on press and restoring
		// it on release or cancel.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			switch(v.getId()){
			case R.id.add:
				((TextView)v).setTextColor(fragment.getResources().getColor(R.color.gray_color));
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			switch(v.getId()){
			case R.id.add:
				((TextView)v).setTextColor(fragment.getResources().getColor(R.color.light_gray_color));
				break;
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener on the same view
		// still fires and shows the menu.
		return false;
	}


	@Override
	public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
		switch(menuItem.menuId){
		case 1:
			fragment.uploadImageFromCamera();
			break;
		case 2:
			fragment.uploadImageFromGallery();
			break;
		}
	}
	
	
}
