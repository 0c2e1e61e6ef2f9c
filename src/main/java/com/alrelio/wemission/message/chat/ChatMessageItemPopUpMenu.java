/*
 * Popup menu of copy, delete and resend actions for a chat message view, kept as one shared
 * instance created when the class is first used. show reads the ChatMsgItem stored as the view's
 * tag, shows copy only for type 0 and resend only for failed messages, moves the menu left by the
 * width those items add, and remembers the view. A touch recolors an item, and a release inside it
 * reports the remembered view to the listener before the popup closes. The static colors and
 * offsets are read through ContextUtil when the class loads, so ContextUtil must already hold a
 * context by then.
 */
package com.alrelio.wemission.message.chat;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;

public class ChatMessageItemPopUpMenu implements View.OnTouchListener {

    public interface OnMenuItemClickListener {
        /**
         * 点击复制按键 
         * 
         * @param parentView 
         */
        void onCopyButtonClicked(View parentView);

        /**
         * 点击删除按键
         *
         * @param parentView
         */
        void onDeleteButtonClicked(View parentView);

        /**
         * 点击重发按键
         *
         * @param parentView
         */
        void onResendButtonClicked(View parentView);
    }

    /**
     * Null until setOnMenuItemClickListener is called; with no listener, releasing an item only
     * closes the popup.
     */
    private OnMenuItemClickListener listener;
    private TextView copyView;
    private TextView deleteView;
    private TextView resendView;
    private TextView copySeparatorView;
    private TextView resendSeparatorView;
    private LayoutInflater inflater = LayoutInflater.from(ContextUtil.getInstance());
    private static final int TEXT_COLOR = ContextUtil.getInstance().getResources().getColor(R.color.white_color);
    private static final int TEXT_PRESSED_COLOR = ContextUtil.getInstance().getResources().getColor(R.color.gray_color);
    private static final int RAW_X_OFFSET = ContextUtil.getInstance().getResources()
      .getDimensionPixelOffset(R.dimen.k_chat_item_menu_offset_rawx);
    /**
     * Half the base offset, with integer division, applied once for each single item shown.
     */
    private static final int RAW_X_OFFSET_SINGLE = ContextUtil.getInstance().getResources()
      .getDimensionPixelOffset(R.dimen.k_chat_item_menu_offset_rawx) / 2;
    private static final int RAW_Y_OFFSET = ContextUtil.getInstance().getResources()
      .getDimensionPixelOffset(R.dimen.k_chat_item_menu_offset_rawy);

    private PopupWindow popupWindow;

    /**
     * The message view from the latest show call; because the instance is shared, callbacks refer
     * to the most recent message the menu was shown for.
     */
    private View parentView;

    private static final ChatMessageItemPopUpMenu INSTANCE = new ChatMessageItemPopUpMenu();

    public static ChatMessageItemPopUpMenu getInstance() {
        return INSTANCE;
    }

    @SuppressLint("InflateParams")
    private ChatMessageItemPopUpMenu() {
        View contentView = inflater.inflate(R.layout.chat_message_item_text_popup_menu, null);
        copyView = (TextView) contentView.findViewById(R.id.copy);
        copyView.setOnTouchListener(this);
        deleteView = (TextView) contentView.findViewById(R.id.delete);
        deleteView.setOnTouchListener(this);
        copySeparatorView = (TextView) contentView.findViewById(R.id.fengexian);
        resendView = (TextView) contentView.findViewById(R.id.resend);
        resendView.setOnTouchListener(this);
        resendSeparatorView = (TextView) contentView.findViewById(R.id.fengexian2);

        popupWindow = new PopupWindow(contentView);
        // A background drawable together with outside touches lets a touch outside the popup
        // dismiss it, and focusable lets the popup take key events such as back.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void show(View parentView, float rawX, float rawY) {

        Log.i("ChatActivity", "rawX:" + rawX + ", rawY:" + rawY);
        ChatMsgItem msgItem = (ChatMsgItem) parentView.getTag();

        // 根据显示的按钮数量左移菜单位置 
        float finalX = rawX;
        // Offsets worked through with a base offset of 120: a failed type 0 message at rawX 500
        // ends at 500 - 120 - 60 = 320, while a message of another type that did not fail ends at
        // 500 - 60 = 440.
        if(msgItem.type == 0){
            copyView.setVisibility(View.VISIBLE);
            copySeparatorView.setVisibility(View.VISIBLE);
            finalX = rawX - RAW_X_OFFSET;
        } else {
            copyView.setVisibility(View.GONE);
            copySeparatorView.setVisibility(View.GONE);
            finalX = rawX - RAW_X_OFFSET_SINGLE;
        }

        if(msgItem.status == ChatMsgItem.STATUS_FAILED){
            resendView.setVisibility(View.VISIBLE);
            resendSeparatorView.setVisibility(View.VISIBLE);
            finalX -= RAW_X_OFFSET_SINGLE;
        } else {
            resendView.setVisibility(View.GONE);
            resendSeparatorView.setVisibility(View.GONE);
        }

        this.parentView = parentView;
        int location[] = new int[2];
        parentView.getLocationInWindow(location);
        // Shown at the adjusted touch point in screen coordinates, raised by RAW_Y_OFFSET so the
        // menu sits above the finger.
        popupWindow.showAtLocation(parentView.getRootView(), Gravity.NO_GRAVITY, (int)finalX, (int)rawY - RAW_Y_OFFSET);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        TextView textView = (TextView) v;
        // Release runs the action and then closes the popup, while cancel closes it without
        // acting; returning false leaves the item's own touch handling in place.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                textView.setTextColor(TEXT_PRESSED_COLOR);
                break;
            case MotionEvent.ACTION_UP:
                textView.setTextColor(TEXT_COLOR);
                handleEvent(v, event);
                popupWindow.dismiss();
                break;
            case MotionEvent.ACTION_CANCEL:
                textView.setTextColor(TEXT_COLOR);
                popupWindow.dismiss();
                break;
        }

        return false;
    }

    private void handleEvent(View v, MotionEvent event) {
        // The action fires only if the release lands within the item's bounds, so sliding off an
        // item before lifting only closes the menu.
        if (listener != null && event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0
          && event.getY() <= v.getHeight()) {
            if (v.equals(copyView)) {
                listener.onCopyButtonClicked(parentView);
            } else if (v.equals(deleteView)) {
                listener.onDeleteButtonClicked(parentView);
            } else if (v.equals(resendView)) {
                listener.onResendButtonClicked(parentView);
            }
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

}
