/*
 * Shows one user's photos as rows of four square thumbnails, fetched from the server in pages of
 * 40. The intent must carry a user ID and a picture count. onResume sets the title and reloads the
 * first page, and the list's scroll listener asks for further pages using the serial of the last
 * photo held. Replies are appended to the shared datas list, which the inner adapter reads
 * directly to build rows. Tapping a thumbnail opens AlbumGalleryActivity on that photo with the
 * whole list, then closes this screen.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolix.view.LightLoadMoreView;
import com.selrolix.view.LoadMoreView;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.compatible.miui6.ImmersedStatusBar;
import com.alrelio.wemission.protocol.PhotoAlbum;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SnowGridGalleryActivity extends Activity implements View.OnTouchListener, View.OnClickListener{

	public static final String USER_ID = "userID";
	public static final String PICTURE_NUM = "pictureNum";
	private SnowIconView backButton;
	private TextView titleView;
	private ListView contentView;
	private List<PhotoAlbum> datas;
	private SnowGridGalleryAdapter adapter;
	private int userID;
	private int pictureNum;
	private LoadMoreView loadMoreView;
	// Set while a next page is asked for, so stopping at the bottom again asks for it only once.
	private boolean isGetPageFormServer;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkIntent();
		setContentView(R.layout.activity_snow_grid_gallery);
		// When immersive status bar mode turns on, the top bar is padded down by the status bar
		// height so its content sits below the bar.
		if(ImmersedStatusBar.openImmersedStatusBar(this, false)){
			int statusHeight = SnowUtil.getStatusBarHeight(this);
			findViewById(R.id.top_bar).setPadding(0, statusHeight, 0, 0);
		}
		init();
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	private void init(){
		backButton = (SnowIconView) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		backButton.setOnTouchListener(this);
		titleView = (TextView) findViewById(R.id.title);
		contentView = (ListView) findViewById(R.id.grid_view);
		loadMoreView = new LightLoadMoreView(this);
		contentView.addFooterView(loadMoreView);
		loadMoreView.loadding();
		datas = new ArrayList<PhotoAlbum>();
		adapter = new SnowGridGalleryAdapter(datas, this);
		contentView.setAdapter(adapter);
		contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page once the last full page has been scrolled to its end
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					if(view.getLastVisiblePosition() == view.getCount() - 1)
						if(!datas.isEmpty() && datas.size() % 40 == 0 && !isGetPageFormServer) {
							// A full page is 40 photos, so a non-zero multiple of 40 means more
							// may exist: with 80 held, the next page is asked for with photo 80's
							// serial, while 73 held means the last page was short and nothing is
							// asked. getCount includes the footer, so this fires only once the
							// footer is on screen.
							isGetPageFormServer = true;
							getDataFormServer(datas.get(datas.size() - 1).Serial);
						}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// A picture count of -1 takes the number from SnowUser; any other value is shown as passed
		// in the intent.
		if(pictureNum == -1)
			titleView.setText(String.format(getString(R.string.grid_gallery_title), SnowUser.getInstance().getImageCount()));
		else
			titleView.setText(String.format(getString(R.string.grid_gallery_title), pictureNum));
		// Serial 0 asks for the first page, and a successful reply replaces everything held, so
		// each return to this screen reloads from the start.
		getDataFormServer(0);
	}
	
	
	
	@SuppressLint("HandlerLeak") private void getDataFormServer(final long serial){
		try {
			SnowNet.getHttp("userservice.svc/getPhotoAlbum/" + userID + "-" + serial, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Only code 200 counts as success; its payload is a JSONArray converted to
					// PhotoAlbum objects.
					if(msg.what == 200){
						List<PhotoAlbum> photoAlbums = SimpleJsonUtil.jsonArrayToList((JSONArray)msg.obj, PhotoAlbum.class);
						if(serial == 0) datas.clear();
						datas.addAll(photoAlbums);
						// The footer follows the total held: 40, 120 or an empty list keeps it
						// loading, while 57 shows no more data.
						if(datas.size() % 40 == 0){
							loadMoreView.loadding();
						}else{
							loadMoreView.noMoreData();
						}
						adapter.notifyDataSetChanged();
					}
					// The paging flag is cleared for any reply to a later-page request, whatever
					// its code, so a later stop at the bottom can ask again; first-page loads
					// leave it alone.
					if(serial != 0) isGetPageFormServer = false;
				}
			}, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void checkIntent(){
		Intent data = getIntent();
		if(data == null){
			exit();
		}else{
			userID = data.getIntExtra(USER_ID, -1);
			// An absent user ID reads as -1 and an absent picture count as 0, so a missing extra
			// fails the check below and the screen finishes.
			pictureNum = data.getIntExtra(PICTURE_NUM, 0);
			if(userID == -1 || pictureNum < 1){
				exit();
			}
		}
	}
	
	private void exit(){
		finish();
		overridePendingTransition(R.anim.no_animation, R.anim.gallery_out);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean exit = keyCode == KeyEvent.KEYCODE_BACK;
		if(exit){
			finish();
			overridePendingTransition(R.anim.no_animation, R.anim.gallery_out);
		}else{
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exit();
			break;

		default:
			break;
		}
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the back button is registered with this listener, so the cast holds.
		SnowIconView view = (SnowIconView) v;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			view.setTextColor(getResources().getColor(R.color.gray_color));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			view.setTextColor(getResources().getColor(R.color.white_color));
			break;

		default:
			break;
		}
		// Returning false lets the click listener still get the tap after the color change.
		return false;
	}
    
    
    /**
     * Groups the activity's datas list into rows of four; it holds that same list, so appends
     * there show up after notifyDataSetChanged.
     */
    class SnowGridGalleryAdapter extends BaseAdapter implements View.OnClickListener{

    	private List<PhotoAlbum> datas;
    	private SnowGridGalleryActivity acticity;
    	private LayoutInflater inflater;
    	LinearLayout.LayoutParams params;
    	
		public SnowGridGalleryAdapter(List<PhotoAlbum> datas, SnowGridGalleryActivity acticity) {
			super();
			this.datas = datas;
			this.acticity = acticity;
			inflater = LayoutInflater.from(this.acticity);
			// Each cell is a square a quarter of the screen width less padding on both sides: 1080
			// px wide with 20 px padding gives (1080 - 40) / 4 = 260 px.
			int itemsize = (acticity.getResources().getDisplayMetrics().widthPixels - (acticity.getResources().getDimensionPixelSize(R.dimen.k_icon_padding) * 2 ))/ 4;
			params = new LinearLayout.LayoutParams(itemsize, itemsize, 0);
		}

		@Override
		public int getCount() {
			// Rows are the photo count divided by four, rounded up: 10 photos give 2 full rows
			// plus 1 partial row, so 3.
			int count = datas.size() / 4;
			if(datas.size() % 4 != 0) count ++;
			return count;
		}

		@Override
		public Object getItem(int position) {
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.snow_grid_gallery_item, null);
				Tag tag = new Tag();
				tag.imageView0 = (ImageView) convertView.findViewById(R.id.image0);
				tag.imageView0.setLayoutParams(params);
				tag.imageView1 = (ImageView) convertView.findViewById(R.id.image1);
				tag.imageView1.setLayoutParams(params);
				tag.imageView2 = (ImageView) convertView.findViewById(R.id.image2);
				tag.imageView2.setLayoutParams(params);
				tag.imageView3 = (ImageView) convertView.findViewById(R.id.image3);
				tag.imageView3.setLayoutParams(params);
				tag.imageView0.setOnClickListener(this);
				tag.imageView1.setOnClickListener(this);
				tag.imageView2.setOnClickListener(this);
				tag.imageView3.setOnClickListener(this);
				convertView.setTag(tag);
			}
			bindData(convertView, position);
			return convertView;
		}

		
		private void bindData(View convertView , int position){
			Tag tag = (Tag) convertView.getTag();
			// Slot k of a row shows photo position * 4 + k, and its tag holds that photo for
			// onClick. Slots past the end are cleared and get a null tag, so a recycled row shows
			// no stale image there. Row 2 of 10 photos shows photos 8 and 9 and clears slots 2 and
			// 3.
			if(position * 4 < datas.size()){
				SnowMediaUtil.loadImage(datas.get(position * 4).Image, 4, tag.imageView0, true);
				tag.imageView0.setTag(datas.get(position * 4));
			}else{
				tag.imageView0.setImageBitmap(null);
				tag.imageView0.setTag(null);
			}
			if(position * 4 + 1 < datas.size()){
				SnowMediaUtil.loadImage(datas.get(position * 4 + 1).Image, 4, tag.imageView1, true);
				tag.imageView1.setTag(datas.get(position * 4 + 1));
			}else{
				tag.imageView1.setImageBitmap(null);
				tag.imageView1.setTag(null);
			}
			if(position * 4 + 2 < datas.size()){
				SnowMediaUtil.loadImage(datas.get(position * 4 + 2).Image, 4, tag.imageView2, true);
				tag.imageView2.setTag(datas.get(position * 4 + 2));
			}else{
				tag.imageView2.setImageBitmap(null);
				tag.imageView2.setTag(null);
			}
			if(position * 4 + 3 < datas.size()){
				SnowMediaUtil.loadImage(datas.get(position * 4 + 3).Image, 4, tag.imageView3, true);
				tag.imageView3.setTag(datas.get(position * 4 + 3));
			}else{
				tag.imageView3.setImageBitmap(null);
				tag.imageView3.setTag(null);
			}
		}
		
		class Tag{
			public ImageView imageView0;
			public ImageView imageView1;
			public ImageView imageView2;
			public ImageView imageView3;
		}

		@Override
		public void onClick(View v) {
			// Cleared slots carry a null tag, so taps on them do nothing.
			PhotoAlbum albumImage = (PhotoAlbum) v.getTag();
			if(albumImage == null)
				return;
			// datas is the ArrayList built in init, so the cast holds. The tapped photo's index in
			// it tells the next screen where to start, and this screen then finishes so the album
			// view replaces it.
			startActivity(new Intent(acticity, AlbumGalleryActivity.class)
					.putExtra("initDatas", (ArrayList<PhotoAlbum>)datas)
					.putExtra("pictureNum", pictureNum)
					.putExtra("currentItem",datas.indexOf(albumImage))
					.putExtra("userID", userID));
			overridePendingTransition(R.anim.gallery_in, R.anim.no_animation);
			finish();
		}
	}
    
    
    
}
