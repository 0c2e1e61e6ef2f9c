/*
 * Shows a full-screen, centered popup dialog with an optional title, optional content and two
 * buttons, all taken from one inflated layout. The constructor builds the PopupWindow and wires
 * every click and key event back to this object; the chained setters then fill in the views, and
 * show and dissmiss toggle the window. onClick and onKey turn button taps, taps on the background
 * and the back key into DialogListener calls, and then close the dialog. Taps on the background
 * and the back key close it only when cancelable is true.
 */
package com.selrolix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.R;

/**
 * <p>
 * IOS风格的AlertDialog
 * 
 */
public class IOS7Dialog implements View.OnClickListener, View.OnKeyListener {

	/**
	 * setStyle tests only for STYLE_PROMOT, so any other int, not just 0, gives the two-button
	 * select style.
	 */
	public static final int STYLE_SELECT = 0;//默认选择风格的弹出框
	public static final int STYLE_PROMOT = 1;//只含有一个按钮的风格的弹出框
	
	private boolean cancelable;//是否可以点击取消
	
	private PopupWindow popupWindow;//弹出框布局
	
	private TextView titleView;//标题
	private TextView contentTextView;//内容
	private View leftView;//按钮之间的分割线
	private Button negativeButton;//取消按钮
	private Button positiveButton;//确认按钮
	
	private DialogListener listener;
	
	public IOS7Dialog(Context context){
		this(context, STYLE_SELECT);
	}
	
	@SuppressLint("InflateParams")
	public IOS7Dialog(Context context, int sytle){
		popupWindow = new PopupWindow(context, null, 0);
		popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.ios7_menu_animation);
		// A focusable popup lets the inflated content view below take focus, which it needs before
		// onKey can see the back key.
		popupWindow.setFocusable(true);
		
		View contentView = LayoutInflater.from(context).inflate(R.layout.ios7_dialog, null);
		contentView.setOnClickListener(this);
		contentView.setOnKeyListener(this);
		contentView.setFocusable(true);
		// Without focus in touch mode the content view would get no key events after a touch, and
		// the back key would bypass onKey.
		contentView.setFocusableInTouchMode(true);
		
		
		titleView = (TextView) contentView.findViewById(R.id.title);
		contentTextView = (TextView) contentView.findViewById(R.id.content);
		leftView = contentView.findViewById(R.id.left);
		
		negativeButton = (Button) contentView.findViewById(R.id.negative_button);
		negativeButton.setOnClickListener(this);
		
		positiveButton = (Button) contentView.findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(this);
		
		popupWindow.setContentView(contentView);
		
		// This must come after the lookups above, because setStyle writes to leftView and
		// positiveButton.
		setStyle(sytle);
	}
	
	/**
	 * 设置是否可以通过点击窗口之外获取消，默认为false
	 */
	public IOS7Dialog setCancelable(boolean cancelable){
		this.cancelable = cancelable;
		return this;
	}
	
	/**
	 * 设置弹出框的风格
	 * @param sytle 风格，默认为IOS7Dialog.STYLE_SELECT
	 */
	public IOS7Dialog setStyle(int sytle){
		// Only the divider and the positive button's background change here; the negative button's
		// visibility is not touched.
		if(sytle == STYLE_PROMOT){
			leftView.setVisibility(View.GONE);
			positiveButton.setBackgroundResource(R.drawable.ios7_dialog_single_button_selector);
		}else{
			leftView.setVisibility(View.VISIBLE);
			positiveButton.setBackgroundResource(R.drawable.ios7_dialog_right_button_selector);
		}
		return this;
	}
	
	/**
	 * 设置标题，为空字符串时隐藏标题
	 */
	public IOS7Dialog setTitle(CharSequence title){
		titleView.setText(title);
		// The title must not be null, since toString is called on it; an empty title hides the
		// view so that it takes no space.
		if(!"".equals(title.toString()))
			titleView.setVisibility(View.VISIBLE);
		else
			titleView.setVisibility(View.GONE);
		return this;
	}
	
	/**
	 * 设置内容，为空字符串时隐藏内容
	 */
	public IOS7Dialog setContent(CharSequence content){
		contentTextView.setText(content);
		if(!"".equals(content.toString()))
			contentTextView.setVisibility(View.VISIBLE);
		else
			contentTextView.setVisibility(View.GONE);
		return this;
	}
	
	/**
	 * 设置取消按钮的文字
	 */
	public IOS7Dialog setNegativeButtonText(CharSequence text){
		negativeButton.setText(text);
		return this;
	}
	
	/**
	 * 设置确定按钮的文字
	 */
	public IOS7Dialog setPositiveButtonText(CharSequence text){
		positiveButton.setText(text);
		return this;
	}
	
	/**
	 * 设置各种按钮的回调监听
	 */
	public IOS7Dialog setDialogListener(DialogListener listener){
		this.listener = listener;
		return this;
	}
	
	/**
	 * 显示弹出框
	 */
	public void show(){
		// The isShowing guard lets show be called again without a second showAtLocation on the
		// same window.
		if(!popupWindow.isShowing())
			popupWindow.showAtLocation(contentTextView, Gravity.CENTER, 0, 0);
	}
	
	
	/**
	 * 关闭弹出框，可自行调用，或者点击按钮时自动调用
	 */
	public void dissmiss(){
		if(popupWindow.isShowing())
			popupWindow.dismiss();
	}

	@Override
	public void onClick(View v) {
		// The listener runs before the dialog is dismissed, so it still sees the dialog open, and
		// a null listener just closes it.
		if(v.equals(negativeButton)){
			if(listener != null)
				listener.onNegativeButtonClick();
			dissmiss();
		}else if(v.equals(positiveButton)){
			if(listener != null)
				listener.onPositiveButtonClick();
			dissmiss();
		}else{
			// Any other view that reaches this method is the full-screen content view, so this
			// branch handles taps outside the buttons, which are ignored unless cancelable.
			if(cancelable){
				if(listener != null)
					listener.onCancelable();
				dissmiss();
			}
		}
		
	}

	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){//返回键
			if(cancelable){
				if(listener != null)
					listener.onCancelable();
				dissmiss();
			}
			// A back-key release is consumed even when cancelable is false, so it never falls
			// through to other handlers.
			return true;
		}
		return false;
	}
	
	/**
	 * 回调监听
	 */
	public static interface DialogListener{
		/**
		 * 点击了窗口之外或返回键，并且设置了cancelable为true
		 */
		public void onCancelable();
		/**
		 * 点击了取消按钮
		 */
		public void onNegativeButtonClick();
		/**
		 * 点击了确定按钮
		 */
		public void onPositiveButtonClick();
	}

}
