/*
 * Chat input bar that lets the user type text, pick emoji from a paged grid, record a voice clip
 * by holding a button, or ask for a camera or gallery picture, and reports each result through
 * OnSendListener. The constructor builds the views, then the emoji pages, then one indicator dot
 * per page, then wires the pager, and that order is needed because each step reads fields an
 * earlier one filled. Every button touch goes through onTouch, which first restyles the button and
 * then acts on it in handleEvent. A voice recording starts on touch down and ends on release or
 * cancel, or when a delayed handler message fires after 60000 ms; the recorder, its file and that
 * message are shared by those paths.
 */
package com.alrelio.wemission.message.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowLine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ChatInputView extends LinearLayout implements View.OnTouchListener, AdapterView.OnItemClickListener {

    /**
     * Callbacks to the host; onSend receives type 0 with the typed text and type 2 with the
     * recording file's name, as this class passes them.
     */
    public interface OnSendListener {
        /**
         * 点击发送 
         * 
         * @param content 内容 
         * @param type 类型 
         */
        void onSend(String content, int type);

        /**
         * 点击相机选取 
         */
        void onCameraSelected();

        /**
         * 点击相册选取 
         */
        void onGallerySelected();

        /**
         * 点击输入框出输入法
         */
        void onInputKeyBoaredShow();
    }

    private Context context;

    /**
     * May stay null; each callback site checks it first, so without a listener nothing is sent and
     * the keyboard send action also leaves the text in place.
     */
    protected OnSendListener listener;

    /**
     * Replaced by a new instance on every press of the voice button and released when that
     * recording ends; the time-out handler and the up and cancel paths all act on whichever
     * instance is current.
     */
    private MediaRecorder recorder;
    /**
     * File from SnowMediaUtil.distributeVoiceFile for the current recording; only its name is
     * passed to onSend.
     */
    private File recorderFile;

    private Button voiceButton;
    private SnowLine switchInputTypeButton;
    private SnowLine moreButton;
    private SnowLine faceChooseButton;
    private SnowLine pictureButton;
    private SnowLine cameraButton;
    private SnowLine sendButton;
    private SnowLine deleteButton;

    private EditText contentEditView;
    private ChatVoiceView chatVoiceView;

    private LinearLayout pointLayout;
    private RelativeLayout faceChooseView;
    private RelativeLayout moreView;

    private InputMethodManager inputManager;
    /**
     * Set by the global layout listener below, so the keyboard-shown work runs once each time the
     * keyboard appears rather than on every layout pass.
     */
    private boolean isShowInputKeyBoard;

    // viewpager 
    private ViewPager facePager;
    /**
     * One adapter per emoji page, in page order, so faceAdapters.get(currentPage) is the grid the
     * user is tapping.
     */
    protected List<FaceAdapter> faceAdapters;
    /**
     * One dot per pager page, the blank edge pages included, so a dot's index equals its pager
     * position.
     */
    private ArrayList<ImageView> pointViews;
    private List<View> pagerViews;
    private LayoutInflater inflater;
    /**
     * Index into faceAdapters, kept as pager position minus 1 because position 0 is the blank
     * page.
     */
    protected int currentPage;

    /**
     * Runs when the message queued on touch down reaches its 60000 ms delay: it stops and releases
     * the recorder, sends the file as type 2 and resets the voice button if a listener is set, and
     * shows the time-out tip either way. The up and cancel paths remove message 123 so that a
     * finished recording is not stopped a second time.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            recorder.stop();
            recorder.release();

            if (listener != null) {
                listener.onSend(recorderFile.getName(), 2);
                chatVoiceView.dismiss();
                voiceButton.setText(R.string.long_press_voice);
                voiceButton.setBackgroundResource(R.drawable.editbox);
                voiceButton.setTextColor(getResources().getColor(R.color.gray_color));
            }

            SnowUtil.showTips(context, R.string.recorder_time_out);
        };
    };

    public ChatInputView(Context context) {
        this(context, null);
    }

    /**
     * Runs init, initViewPager, initPoint and initData in that order: initPoint needs pagerViews
     * from initViewPager and pointLayout from init, and initData needs facePager, pagerViews and
     * pointViews.
     */
    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        initViewPager();
        initPoint();
        initData();
    }

    @SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
    private void init() {
        inflater = LayoutInflater.from(context);
        // Inflated without a parent and then added, so the inflated layout becomes a child of this
        // LinearLayout.
        addView(inflater.inflate(R.layout.chat_input_view, null));

        switchInputTypeButton = (SnowLine) findViewById(R.id.switch_input_type);
        switchInputTypeButton.setOnTouchListener(this);

        contentEditView = (EditText) findViewById(R.id.content);
        // Sets the keyboard's action button to Send with the send label, which is the action the
        // editor action listener below checks for.
        contentEditView.setImeOptions(EditorInfo.IME_ACTION_SEND);
        contentEditView.setImeActionLabel(context.getString(R.string.send), EditorInfo.IME_ACTION_SEND);

        contentEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Reacts to the Send action or a hardware Enter key. For Enter, only the key-up
                // event sends, so one press does not send twice. Both down and up still report
                // handled, so the default Enter handling does not run.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        Log.i("ChatInputView", "Send");
                        if (listener != null) {
                            listener.onSend(contentEditView.getText().toString(), 0);
                            contentEditView.setText("");
                        }
                    }
                    handled = true;
                }
                return handled;
            }

        });

        faceChooseButton = (SnowLine) findViewById(R.id.face);
        faceChooseButton.setOnTouchListener(this);

        moreButton = (SnowLine) findViewById(R.id.more);
        moreButton.setOnTouchListener(this);

        voiceButton = (Button) findViewById(R.id.voice);
        voiceButton.setOnTouchListener(this);

        pointLayout = (LinearLayout) findViewById(R.id.iv_image);

        faceChooseView = (RelativeLayout) findViewById(R.id.face_choose);
        facePager = (ViewPager) findViewById(R.id.vp_contains);

        moreView = (RelativeLayout) findViewById(R.id.more_choose);

        pictureButton = (SnowLine) findViewById(R.id.picture);
        pictureButton.setOnTouchListener(this);
        cameraButton = (SnowLine) findViewById(R.id.camera);
        cameraButton.setOnTouchListener(this);

        chatVoiceView = new ChatVoiceView(context);

        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        sendButton = (SnowLine) findViewById(R.id.send);
        sendButton.setOnTouchListener(this);
        deleteButton = (SnowLine) findViewById(R.id.delete);
        deleteButton.setOnTouchListener(this);

        // 软键盘隐藏或出现监听 
        contentEditView.getViewTreeObserver().addOnGlobalLayoutListener(new
                ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        contentEditView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = contentEditView.getRootView().getHeight();
                        // Keyboard height is estimated as root view height minus the visible
                        // window frame. For example, a root of 1920 with a frame from 63 to 1920
                        // gives 63, which is below 100, so the keyboard counts as hidden. A frame
                        // from 63 to 1000 gives 983, so it counts as shown.
                        int heightDifference = screenHeight - (r.bottom - r.top);
                        Log.d("Keyboard Size", "Size: " + heightDifference);
                        // Any difference under 100 pixels resets the flag, so the next time the
                        // keyboard shows, the emoji and more panels are hidden and
                        // onInputKeyBoaredShow fires again.
                        if (heightDifference < 100) {
                            isShowInputKeyBoard = false;
                        } else if (!isShowInputKeyBoard) {
                            faceChooseView.setVisibility(GONE);
                            moreView.setVisibility(GONE);
                            isShowInputKeyBoard = true;
                            if (listener != null) {
                                listener.onInputKeyBoaredShow();
                            }
                        }
                    }
                });

    }

    // 初始化图标 
    private void initPoint() {
        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        // Adds one 8 by 8 pixel dot per pager page with 10 pixel side margins. Dot 0 and the last
        // dot stand for the blank edge pages and stay hidden, and dot 1 starts highlighted to
        // match the pager starting at position 1.
        for (int i = 0; i < pagerViews.size(); i++) {
            imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.d1);
            LayoutParams layoutParams = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            pointLayout.addView(imageView, layoutParams);
            if (i == 0 || i == pagerViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(imageView);

        }
    }

    /**
     * 初始化viewpager 
     */
    private void initViewPager() {
        // Emoji tables are built once and kept on the FaceConversionUtil singleton, so later
        // instances reuse emojiLists without rebuilding them.
        if (FaceConversionUtil.getInstace().emojiLists.size() == 0) {
            FaceConversionUtil.getInstace().buildEmojiTables(context);
        }
        List<List<ChatEmoji>> emojis = FaceConversionUtil.getInstace().emojiLists;
        pagerViews = new ArrayList<View>();
        // 左侧添加空页 
        View blankPage = new View(context);
        // 设置透明背景 
        blankPage.setBackgroundColor(Color.TRANSPARENT);
        pagerViews.add(blankPage);
        // 中间添加表情内容页 
        faceAdapters = new ArrayList<FaceAdapter>();
        // With n emoji pages, pagerViews ends with n + 2 views: a blank page at each end plus one
        // grid each.
        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(context);
            FaceAdapter adapter = new FaceAdapter(context, emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            view.setOnItemClickListener(this);
            // Seven columns per grid; the position onItemClick receives indexes this page's
            // FaceAdapter directly.
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pagerViews.add(view);
        }
        // Trailing blank page, matching the leading one, so a swipe past the last grid lands on a
        // page that gets bounced back.
        pagerViews.add(new View(context));
    }

    /**
     * 初始化数据 
     */
    private void initData() {
        facePager.setAdapter(new EmojiPagerAdapter(pagerViews));
        // Starts on position 1, the first emoji grid, which is why currentPage starts at 0.
        facePager.setCurrentItem(1);
        currentPage = 0;
        facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position - 1;
                drawPoint(position);
                // Position 0 or the last position is a blank page, so the pager is sent one step
                // back toward the grids and that neighbour's dot is highlighted. With two emoji
                // pages, positions run from 0 to 3: selecting 3 moves back to 2, and selecting 0
                // moves to 1.
                if (position == pointViews.size() - 1 || position == 0) {
                    if (position == 0) {
                        facePager.setCurrentItem(position + 1);
                        pointViews.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                        facePager.setCurrentItem(position - 1);
                        pointViews.get(position - 1).setBackgroundResource(R.drawable.d2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
    }

    /**
     * 绘制引导图片 
     * 
     * @param index 
     */
    private void drawPoint(int index) {
        // Starts at dot 1 because dot 0 is always hidden; the dot at index gets the highlighted
        // drawable and every other dot from 1 on is reset.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    public void setOnSendListener(OnSendListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Restyling runs before the action, so the voice button already shows its pressed text
        // when recording starts. Returning false leaves each view's own touch handling in place.
        updateViewUI(v, event);
        handleEvent(v, event);
        return false;
    }

    protected void updateViewUI(View v, MotionEvent event) {

        if (v instanceof SnowLine) {
            SnowLine snowLine = (SnowLine) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Send and delete keep their icon color; every other SnowLine darkens while
                    // pressed and goes back to gray on release.
                    if (snowLine.getId() != R.id.send && snowLine.getId() != R.id.delete)
                        snowLine.setSnowLineIconColor(context.getResources().getColor(R.color.drak_gray_color));
                    break;
                case MotionEvent.ACTION_UP:
                    if (snowLine.getId() != R.id.send && snowLine.getId() != R.id.delete)
                        snowLine.setSnowLineIconColor(context.getResources().getColor(R.color.gray_color));
                    break;
                default:
                    break;
            }
        } else if (v.equals(voiceButton)) {
            // The voice button shows the release prompt while held and returns to its idle text
            // and background on up or cancel.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    voiceButton.setText(R.string.release_send_voice);
                    voiceButton.setBackgroundResource(R.drawable.voice_button_pressed);
                    voiceButton.setTextColor(getResources().getColor(R.color.white_color));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    voiceButton.setText(R.string.long_press_voice);
                    voiceButton.setBackgroundResource(R.drawable.editbox);
                    voiceButton.setTextColor(getResources().getColor(R.color.gray_color));
                    break;
            }
        }

    }
  

    /**
     * Acts on MotionEvent actions: DOWN starts a recording, MOVE tracks whether the finger left
     * the voice button, UP runs the action of the touched button, CANCEL ends a recording unsent.
     */
    protected void handleEvent(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.equals(voiceButton)) {
                    Log.i("ChatInputView", "ActionDown");
                    chatVoiceView.show();

                    // Each press gets a new recorder, configured in the order MediaRecorder
                    // requires: audio source, then output format, then encoder, then output file,
                    // and only then prepare and start.
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    recorderFile = SnowMediaUtil.distributeVoiceFile();
                    recorder.setOutputFile(recorderFile.getAbsolutePath());
                    try {
                        recorder.prepare();
                        // The time-out message is queued before start, so the handler stops the
                        // recording a minute after the press unless up or cancel removes the
                        // message first.
                        handler.sendMessageDelayed(handler.obtainMessage(123), 60000);
                        recorder.start();
                    } catch (Exception ex) {
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Acts only while the voice view is showing, which marks a recording in progress.
                // stop can throw when too little audio was captured, so it is guarded and release
                // still runs.
                if (v.equals(voiceButton) && chatVoiceView.isShowing()) {
                    try {
                        recorder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    recorder.release();
                    chatVoiceView.dismiss();
                    handler.removeMessages(123);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (v.equals(switchInputTypeButton)) {
                    // Toggles between text mode and voice mode, using the text field's visibility
                    // as the mode. Leaving text mode hides the keyboard and both panels; entering
                    // it focuses the field and asks for the keyboard.
                    if (contentEditView.getVisibility() == View.VISIBLE) {
                        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
                        switchInputTypeButton.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum
                                .SnowIconKeyboard.ordinal()]);
                        contentEditView.setVisibility(View.GONE);
                        faceChooseView.setVisibility(View.GONE);
                        moreView.setVisibility(View.GONE);
                        voiceButton.setVisibility(View.VISIBLE);
                    } else {
                        switchInputTypeButton.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum
                                .SnowIconChatVoice.ordinal()]);
                        voiceButton.setVisibility(View.GONE);
                        faceChooseView.setVisibility(View.GONE);
                        moreView.setVisibility(View.GONE);
                        contentEditView.setVisibility(View.VISIBLE);
                        contentEditView.requestFocus();
                        inputManager.showSoftInput(contentEditView, 0);
                    }
                } else if (v.equals(voiceButton)) {
                    Log.i("ChatInputView", "ActionUp");
                    // Stopping and releasing come first. If that throws, the recorder is released,
                    // the view dismissed and the time-out removed, and the break leaves the switch
                    // without sending anything.
                    if (chatVoiceView.isShowing()) {
                        try {
                            recorder.stop();
                            recorder.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                            recorder.release();
                            chatVoiceView.dismiss();
                            handler.removeMessages(123);
                            break;
                        }

                        float touchX = event.getX();
                        float touchY = event.getY();
                        try {
                            // A release inside the button sends only when getAmrDuration reports
                            // more than 1000. For example, 2500 sends the file name as type 2,
                            // while 800 shows the too-short status. A release outside the button,
                            // or any release with no listener, dismisses without sending.
                            if (touchX >= 0 && touchX < v.getWidth() && touchY >= 0 && touchY <= v.getHeight()
                                    && listener != null) {
                                if (SnowMediaUtil.getAmrDuration(recorderFile) > 1000) {
                                    listener.onSend(recorderFile.getName(), 2);
                                    chatVoiceView.dismiss();
                                } else {
                                    chatVoiceView.updateStatus(ChatVoiceView.STATUS_TOO_SHORT);
                                }
                            } else {
                                chatVoiceView.dismiss();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Removed on every release that got past stop, so the time-out handler
                        // cannot act on the already released recorder.
                        handler.removeMessages(123);
                    }
                } else if (v.equals(faceChooseButton)) {
                    // Opening emoji from voice mode first switches back to text mode, because
                    // emoji are inserted into the text field.
                    if (contentEditView.getVisibility() == View.GONE) {
                        switchInputTypeButton.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum
                                .SnowIconChatVoice.ordinal()]);
                        voiceButton.setVisibility(View.GONE);
                        contentEditView.setVisibility(View.VISIBLE);
                    }

                    if (faceChooseView.getVisibility() == View.VISIBLE) {
                        faceChooseView.setVisibility(View.GONE);
                    } else {
                        // When the input method is active on the text field, the panel is shown
                        // from onPostExecute about 150 ms later on the UI thread, after the
                        // keyboard hide request below has been issued; otherwise it appears at
                        // once. Showing either panel always hides the other one.
                        if (!inputManager.isActive(contentEditView)) {
                            moreView.setVisibility(View.GONE);
                            faceChooseView.setVisibility(View.VISIBLE);
                        } else {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    SystemClock.sleep(150);
                                    return null;
                                }

                                protected void onPostExecute(Void result) {
                                    moreView.setVisibility(View.GONE);
                                    faceChooseView.setVisibility(View.VISIBLE);
                                }

                            }.execute();
                        }

                    }

                    // Runs on every press of this button, whether the panel opened or closed.
                    inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
                } else if (v.equals(moreButton)) {
                    if (moreView.getVisibility() == View.VISIBLE) {
                        moreView.setVisibility(View.GONE);
                    } else {
                        // Same delayed showing as the emoji panel, but the more panel leaves voice
                        // mode as it is.
                        if (!inputManager.isActive(contentEditView)) {
                            faceChooseView.setVisibility(View.GONE);
                            moreView.setVisibility(View.VISIBLE);
                        } else {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    SystemClock.sleep(150);
                                    return null;
                                }

                                protected void onPostExecute(Void result) {
                                    faceChooseView.setVisibility(View.GONE);
                                    moreView.setVisibility(View.VISIBLE);
                                }

                            }.execute();
                        }
                    }

                    inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
                } else if (v.equals(cameraButton)) {
                    if (listener != null)
                        listener.onCameraSelected();
                    // Both panels close after the host is told, whether or not a listener is set.
                    faceChooseView.setVisibility(View.GONE);
                    moreView.setVisibility(View.GONE);
                } else if (v.equals(pictureButton)) {
                    if (listener != null)
                        listener.onGallerySelected();
                    faceChooseView.setVisibility(View.GONE);
                    moreView.setVisibility(View.GONE);
                } else if (v.equals(deleteButton)) {
                    // Deletes backwards from the cursor. If the character before the cursor is
                    // ']', everything from the nearest earlier '[' up to the cursor is removed as
                    // one emoji code; otherwise one character is removed. For example, in "ab[xy]"
                    // with the cursor at 6, lastIndexOf finds '[' at 2 and deletes 2 to 6, leaving
                    // "ab". A cursor at 0, or -1 with no selection, deletes nothing.
                    int selection = contentEditView.getSelectionStart();
                    String text = contentEditView.getText().toString();
                    if (selection > 0) {
                        // 如果选中表情就继续删除
                        String charBeforeCursor = text.substring(selection - 1, selection);
                        if ("]".equals(charBeforeCursor) && text.lastIndexOf("[", selection - 1) >= 0) {
                            int start = text.lastIndexOf("[", selection - 1);
                            int end = selection;
                            contentEditView.getText().delete(start, end);
                            return;
                        }
                        contentEditView.getText().delete(selection - 1, selection);
                    }
                } else if (v.equals(sendButton)) {
                    if (listener != null) {
                        listener.onSend(contentEditView.getText().toString(), 0);
                    }
                    // Unlike the keyboard send action, this clears the text even when no listener
                    // is set.
                    contentEditView.setText("");
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (v.equals(voiceButton)) {
                    float touchX = event.getX();
                    float touchY = event.getY();
                    // Tracks whether the finger is still on the button: outside its bounds the
                    // voice view shows the cancel status, and back inside it shows recording
                    // again. Only the status changes here; the decision to send is made on up.
                    if (touchX < 0 || touchX > v.getWidth() || touchY < 0 || touchY > v.getHeight())
                    
                        chatVoiceView.updateStatus(ChatVoiceView.STATUS_CANCEL_RECORD);
                    else
                        chatVoiceView.updateStatus(ChatVoiceView.STATUS_RECORDING);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // currentPage picks the adapter of the grid on screen, and position indexes that page's
        // emoji list.
        ChatEmoji emoji = (ChatEmoji) faceAdapters.get(currentPage).getItem(
                position);

        // The delete item removes text by the same rule as the delete button. The bracket case
        // returns at once, while a single-character delete falls through to the append check
        // below.
        if (emoji.getId() == R.drawable.face_del_icon) {

            int selection = contentEditView.getSelectionStart();
            String text = contentEditView.getText().toString();
            if (selection > 0) {
                // 如果选中表情就继续删除
                String charBeforeCursor = text.substring(selection - 1, selection);
                if ("]".equals(charBeforeCursor) && text.lastIndexOf("[", selection - 1) >= 0) {
                    int start = text.lastIndexOf("[", selection - 1);
                    int end = selection;
                    contentEditView.getText().delete(start, end);
                    return;
                }
                contentEditView.getText().delete(selection - 1, selection);
            }
        }

        // Items with a non-empty character are appended as the SpannableString built by addFace,
        // at the end of the text rather than at the cursor.
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            SpannableString spannableString =
                    FaceConversionUtil.getInstace().addFace(getContext(), emoji.getId(),
                            emoji.getCharacter());
            contentEditView.append(spannableString);
        }
    }
}
