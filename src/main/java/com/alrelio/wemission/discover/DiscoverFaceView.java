/*
 * Reduces the chat input bar it extends to an emoji and attachment panel for a text field supplied
 * from outside. init hides the bar's own text, voice and send controls, and repositions the face,
 * more and delete buttons. Touch releases on those buttons toggle the emoji grid and the more
 * panel, or call the listener for gallery and camera. Emoji taps and the delete key edit the
 * EditText given to setContentView.
 */
package com.alrelio.wemission.discover;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alrelio.wemission.R;
import com.alrelio.wemission.message.chat.ChatEmoji;
import com.alrelio.wemission.message.chat.ChatInputView;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.view.SnowLine;

public class DiscoverFaceView extends ChatInputView  {
	
	/**
	 * Emoji grid and attachment panel; showing either one through this class always hides the
	 * other.
	 */
	private View faceView;
	private View moreView;

	private Context context;
	private InputMethodManager inputManager;
	
	/**
	 * Null until setContentView is called; onItemClick does nothing while it is null.
	 */
	private EditText contentView;

	public DiscoverFaceView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public DiscoverFaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		// Hides the parent's mode switch, text field and voice controls, since text goes to the
		// external EditText.
		findViewById(R.id.switch_input_type).setVisibility(View.GONE);
		findViewById(R.id.content).setVisibility(View.GONE);
		findViewById(R.id.voice).setVisibility(View.GONE);
		
		faceView = findViewById(R.id.face_choose);
		moreView = findViewById(R.id.more_choose);
		
		View faceChooseButton = findViewById(R.id.face);
		// Fresh RelativeLayout params replace the inherited ones. They place the face button at
		// the left edge, vertically centred, with a cell-padding margin.
		RelativeLayout.LayoutParams faceLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		faceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		faceLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		faceLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.k_cell_padding);
		faceChooseButton.setLayoutParams(faceLayoutParams);
		
		findViewById(R.id.send).setVisibility(View.GONE);
		findViewById(R.id.fg1).setVisibility(View.GONE);
		
		View delete = findViewById(R.id.delete);
		RelativeLayout.LayoutParams deleteLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		deleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		deleteLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		delete.setLayoutParams(deleteLayoutParams);
		
		Log.i("DiscoverFaceView", delete.getLayoutParams() + "");
		
		SnowLine moreButton = (SnowLine) findViewById(R.id.more);
		
		RelativeLayout.LayoutParams moreLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Anchored to the right of the face button, so the more button moves with it.
		moreLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.face);
		moreLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		moreLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.k_padding);
		moreButton.setLayoutParams(moreLayoutParams);

		inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	protected void handleEvent(View v, MotionEvent event) {
		// Acts only on touch release, so a press that ends in ACTION_CANCEL triggers nothing.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			switch (v.getId()) {
			case R.id.picture:
				// Choosing a picture source also closes both panels.
				if(listener != null){
					listener.onGallerySelected();
				}
				
				faceView.setVisibility(View.GONE);
				moreView.setVisibility(View.GONE);
				break;
			case R.id.camera:
				if(listener != null){
					listener.onCameraSelected();
				}
				
				faceView.setVisibility(View.GONE);
				moreView.setVisibility(View.GONE);
				break;
			case R.id.delete:
				// Deletes backwards from the cursor; a "]" before the cursor is treated as the end of
				// an emoji code and removed back to the last "[" before it, or alone when there is none.
				int selection = contentView.getSelectionStart();
				String text = contentView.getText().toString();
				if (selection > 0) {
					String lastChar = text.substring(selection - 1, selection);
					if ("]".equals(lastChar)) {
						// For example, with text hi[smile] and the cursor at 9, the char before it
						// is ], lastIndexOf finds [ at 2, and delete(2, 9) leaves hi.
						int start = text.lastIndexOf("[", selection - 1);
						int end = selection;
						contentView.getText().delete(start >= 0 ? start : selection - 1, end);
						return;
					}
					contentView.getText().delete(selection - 1, selection);
				}
				
				break;
				
			case R.id.more:
				// The keyboard is asked to hide first, whichever way the panel then toggles.
				inputManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				if(moreView.getVisibility() == View.VISIBLE){
					moreView.setVisibility(View.GONE);
				}else if(!inputManager.isActive()){
					moreView.setVisibility(View.VISIBLE);
					faceView.setVisibility(View.GONE);
				}else{
					// wait briefly for the soft keyboard to hide before showing the panel
					new AsyncTask<Void, Void, Void>(){

						@Override
						protected Void doInBackground(Void...params) {
							// The sleep runs off the UI thread so input is not blocked;
							// onPostExecute then changes visibility back on the UI thread.
							SystemClock.sleep(150);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							moreView.setVisibility(View.VISIBLE);
							faceView.setVisibility(View.GONE);
						}
						
					}.execute();
					
				}
				
				break;
			case R.id.face:
				inputManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// Same toggle as the more button, with the roles of the two panels swapped.
				if(faceView.getVisibility() == View.VISIBLE){
					faceView.setVisibility(View.GONE);
				}else if(!inputManager.isActive()){
					faceView.setVisibility(View.VISIBLE);
					moreView.setVisibility(View.GONE);
				}else{
					new AsyncTask<Void, Void, Void>(){

						@Override
						protected Void doInBackground(Void...params) {
							SystemClock.sleep(150);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							faceView.setVisibility(View.VISIBLE);
							moreView.setVisibility(View.GONE);
						}
						
					}.execute();
				}
				
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(contentView != null){
			contentView.requestFocus();
			
			// faceAdapters and currentPage come from the parent, so the position is looked up on
			// the emoji page now shown.
			ChatEmoji emoji = (ChatEmoji) faceAdapters.get(currentPage).getItem(position);
			// The delete icon cell removes text in the same way as the delete button.
			if (emoji.getId() == R.drawable.face_del_icon) {
				int selection = contentView.getSelectionStart();
				String text = contentView.getText().toString();
				if (selection > 0) {
					String lastChar = text.substring(selection - 1, selection);
					if ("]".equals(lastChar)) {
						int start = text.lastIndexOf("[", selection - 1);
						int end = selection;
						contentView.getText().delete(start >= 0 ? start : selection - 1, end);
						return;
					}
					contentView.getText().delete(selection - 1, selection);
				}
			}
			
			// The span is built from the emoji's drawable id and code, and append always adds it
			// at the end of the text, not at the cursor.
			if (!TextUtils.isEmpty(emoji.getCharacter())) {
				SpannableString spannableString = FaceConversionUtil.getInstace().addFace(getContext(), emoji.getId(), emoji.getCharacter());
				contentView.append(spannableString);
			}
		}
	}
	
	/**
	 * Must be called before emoji taps can edit anything; until then onItemClick returns without
	 * effect.
	 */
	public void setContentView(EditText contentView){
		this.contentView = contentView;
	}

	/**
	 * Closes both panels without touching the keyboard.
	 */
	public void hideFaceAndMore(){
		faceView.setVisibility(View.GONE);
		moreView.setVisibility(View.GONE);
	}
	
}
