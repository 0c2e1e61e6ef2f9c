/*
 * Login screen: the account and the SHA1 digest of the password are sent to the server. After a
 * successful login, the user's details are fetched, copied into the SnowUser singleton, saved, and
 * MainActivity is opened. A global layout listener detects the soft keyboard from the visible
 * window height and slides the content up or down by offset. When each animation ends, the top
 * margin moves by the same amount, so it toggles between margin and margin - offset. A
 * high-priority receiver, registered in onCreate and unregistered in onDestroy, handles error code
 * 13 and stops that broadcast. Coming back from the forgot-password screen with result 200 shows a
 * dialog naming the email.
 */
package com.alrelio.wemission.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SHA1;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.compatible.miui6.ImmersedStatusBar;
import com.alrelio.wemission.personal.ForgetPasswrodActivity;
import com.alrelio.wemission.protocol.UserDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 登陆主界面
 */
public class LoginActivity extends Activity implements View.OnTouchListener, Animation.AnimationListener {

    private EditText accountEdit, passwordEdit;
    private TextView toRegisterButton, forgetPasswordButton;
    private InputMethodManager imm;

    private Animation moveUpAnimacation, moveDownAnimacation;
    private boolean isImmersedStatusBar;
    /**
     * offset is how far the content slides, the head icon size plus its padding. margin, the
     * navigation bar height, is the top margin the layout listener treats as the keyboard-hidden
     * position.
     */
    private int offset, margin;

    private View contentView;


    private IOS7Dialog forgetPasswordDialog;

    /**
     * Only error code 13 is handled; any other code, or a missing extra (read as 0), passes
     * through untouched.
     */
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {

        @SuppressLint("HandlerLeak")
        @Override
        public void onReceive(Context context, Intent intent) {
            final int errorCode = intent.getIntExtra("ErrorCode", 0);
            if (errorCode == 13) {
                try {
                    JSONArray array = new JSONArray(intent.getStringExtra("Arguments"));
                    List<String> args = new ArrayList<String>();
                    // optString turns every element, numbers included, into a string before the
                    // hint is shown.
                    for (int i = 0; i < array.length(); i++)
                        args.add(array.optString(i));
                    Log.i("libCoreError", "errorCode:" + errorCode + ", Arguments:" + args);
                    SnowUtil.displayHintTips( errorCode, args);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // abortBroadcast only takes effect on ordered broadcasts, where it keeps
                // lower-priority receivers from getting the error.
                abortBroadcast();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.alrelio.wemission.ErrorMessage");
        // Priority 999 puts this receiver ahead of lower-priority ones for the same ordered
        // broadcast. The permission argument limits delivery to senders holding
        // ContextUtil.BROADCAST_PERMISSION.
        filter.setPriority(999);
        registerReceiver(errorReceiver, filter, ContextUtil.BROADCAST_PERMISSION, null);
        setContentView(R.layout.login);
        // The result decides in init whether the head bar and content are padded by the status bar
        // height.
        isImmersedStatusBar = ImmersedStatusBar.openImmersedStatusBar(this, false);
        init();
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(errorReceiver);
    }

    private void init() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        this.offset = getResources().getDimensionPixelOffset(R.dimen.k_large_head_size) + getResources().getDimensionPixelOffset(R.dimen.k_login_head_icon_padding);

        margin = getResources().getDimensionPixelOffset(R.dimen.k_navigationBar_height);
        // Moves the content up by offset pixels over 200 ms. The listener lets onAnimationEnd
        // write the move into the layout params; moveDownAnimacation mirrors it downward.
        moveUpAnimacation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -offset);
        moveUpAnimacation.setDuration(200);
        moveUpAnimacation.setAnimationListener(this);

        moveDownAnimacation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, offset);
        moveDownAnimacation.setDuration(200);
        moveDownAnimacation.setAnimationListener(this);

        contentView = findViewById(R.id.content_layout);

        accountEdit = (EditText) findViewById(R.id.name);
        accountEdit.setText(SnowUser.getInstance().getAcccount());
        passwordEdit = (EditText) findViewById(R.id.password);
        toRegisterButton = (TextView) findViewById(R.id.register_button);
        toRegisterButton.setOnTouchListener(this);
        forgetPasswordButton = (TextView) findViewById(R.id.forget_password);
        forgetPasswordButton.setOnTouchListener(this);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                contentView.getWindowVisibleDisplayFrame(r);
                // heightDiff is the root height minus the visible frame height. With a root of
                // 1920 and a visible frame of 1120, it is 800, so the keyboard counts as shown;
                // anything under 100 counts as hidden.
                int heightDiff = contentView.getRootView().getHeight() - (r.bottom - r.top);
                Log.d("Keyboard Size", "Size: " + heightDiff);
                if (heightDiff < 100) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    // Slides down only from the raised margin, and the upward branch slides up
                    // only from margin. Layout passes that repeat within one keyboard state
                    // therefore start no new slide once the margin has been committed.
                    if (params.topMargin == margin - offset) {
                        AnimationSet animationSet = new AnimationSet(true);
                        // fillAfter holds the moved position until onAnimationEnd turns it into a
                        // margin change.
                        animationSet.setFillAfter(true);
                        animationSet.addAnimation(moveDownAnimacation);
                        contentView.startAnimation(animationSet);
                    }
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    if (params.topMargin == margin) {
                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.setFillAfter(true);
                        animationSet.addAnimation(moveUpAnimacation);
                        contentView.startAnimation(animationSet);
                    }
                }
            }
        });

        forgetPasswordDialog = new IOS7Dialog(this, IOS7Dialog.STYLE_PROMOT);
        forgetPasswordDialog.setCancelable(false);

        // With an immersed status bar, the head bar and the content are padded so they start below
        // the status bar.
        if (isImmersedStatusBar) {
            int statusBarHeight = SnowUtil.getStatusBarHeight(this);
            findViewById(R.id.head_bar).setPadding(0, statusBarHeight, 0, 0);
            contentView.setPadding(0, statusBarHeight, 0, 0);
        }

    }


    @SuppressLint("HandlerLeak")
    public void login(View view) {
        // Hides the soft keyboard before the request starts.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        String account = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // Both fields must be non-empty, and the password is passed only as its SHA1 digest.
        if (!"".equals(account) && !"".equals(password)) {
            SnowUtil.login(account, SHA1.SHA1Digest(password), new Handler() {
                public void handleMessage(android.os.Message msg) {
                    if (msg.what == 200) {
                        // Reached only on a 200 login. A non-200 from either call does nothing
                        // here, so the screen stays open.
                        SnowUtil.getUserDetail(SnowUser.getInstance().getUserID(), new Handler() {
                            public void handleMessage(android.os.Message msg) {
                                if (msg.what == 200) {
                                    UserDetail data = (UserDetail) msg.obj;
                                    SnowUser.getInstance().setUserID(data.UserID);
                                    SnowUser.getInstance().setName(data.Name);
                                    SnowUser.getInstance().setGender(data.Gender);
                                    SnowUser.getInstance().setIcon(data.Icon);
                                    SnowUser.getInstance().setPersonalWords(data.PersonalWords);
                                    SnowUser.getInstance().setProfession(data.Profession);
                                    SnowUser.getInstance().setSchoolID(data.SchoolID);
                                    SnowUser.getInstance().setBirthday(data.Birthday);
                                    SnowUser.getInstance().setPasswordSet(data.PasswordSet);
                                    SnowUser.getInstance().setDescription(data.Description);
                                    SnowUser.getInstance().setAcceptedMissionCount(data.AcceptedMissionCount);
                                    SnowUser.getInstance().setPublishedMissionCount(data.PublishedMissionCount);
                                    SnowUser.getInstance().setPendingMissionCount(data.PendingMissionCount);
                                    SnowUser.getInstance().setMissionVoteCount(data.MissionVoteCount);
                                    SnowUser.getInstance().setEmail(data.Email);
                                    SnowUser.getInstance().setEmailStatus(data.EmailStatus);
                                    SnowUser.getInstance().setHobbies(data.Hobbies);
                                    SnowUser.getInstance().setIcon(data.Icon);
                                    // Saved after every setter has run, so the stored user data is
                                    // complete.
                                    SnowUser.getInstance().saveUserData();
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
                                    // Finishing removes the login screen from the back stack, so
                                    // Back from MainActivity does not return here.
                                    finish();
                                }
                            };
                        });
                    }
                }

            }, false);
        } else {
            SnowUtil.showTips(this, R.string.input_username_and_password);
        }
    }


    public void forgetPassword(View view) {
        // Request code 100 is the one onActivityResult checks.
        startActivityForResult(new Intent(this, ForgetPasswrodActivity.class), 100);
        overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && data != null) {
            // String.valueOf turns a missing email extra into the text "null" rather than a null
            // reference.
            final String email = String.valueOf(data.getStringExtra("email"));
            if (resultCode == 200) {
                // Sleeps 500 ms off the UI thread; onPostExecute then fills and shows the dialog
                // on the UI thread.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        SystemClock.sleep(500);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        forgetPasswordDialog.setTitle(getString(R.string.reseted_password_title));
                        forgetPasswordDialog.setContent(String.format(getString(R.string.reseted_password_content), email));
                        forgetPasswordDialog.setPositiveButtonText(getString(R.string.i_know));
                        forgetPasswordDialog.show();
                    }

                }.execute();
            }
        }

    }


    public void toRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing makes the register screen replace this one instead of stacking on it.
        finish();
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The forgot-password button darkens on press and goes back to gray on release or
                // cancel.
                if (v.equals(toRegisterButton))
                    toRegisterButton.setTextColor(getResources().getColor(R.color.blueBg_color));
                else if (v.equals(forgetPasswordButton))
                    forgetPasswordButton.setTextColor(getResources().getColor(R.color.drak_gray_color));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (v.equals(toRegisterButton))
                    toRegisterButton.setTextColor(getResources().getColor(R.color.blueBg_color));
                else if (v.equals(forgetPasswordButton))
                    forgetPasswordButton.setTextColor(getResources().getColor(R.color.gray_color));
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Commits the finished slide into the layout. With margin 144 and offset 200, sliding up
        // leaves topMargin at -56 and sliding down restores 144.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        if (animation.equals(moveUpAnimacation))
            params.topMargin -= offset;
        else if (animation.equals(moveDownAnimacation))
            params.topMargin += offset;
        contentView.setLayoutParams(params);
        // Clearing the animation removes the filled-after transform; otherwise the view would be
        // shifted twice, once by the margin and once by the transform.
        contentView.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
