/*
 * Collects a new user's gender, school and name, then hands them to UploadHeadIconActivity as
 * extras "gender", "name" and "schoolID" and finishes. The school is picked in SchoolActivity, and
 * its result fills schoolID and the school button's text. Picking a gender plays a hint that fades
 * in, holds, and fades out; onAnimationEnd starts each next step. A global-layout listener watches
 * for the soft keyboard and slides the content up or down by offset. When that slide ends,
 * onAnimationEnd moves the shift into the real top margin, so that margin tells which position the
 * content is in.
 */
package com.alrelio.wemission.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowUpdate;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.compatible.miui6.ImmersedStatusBar;
import com.alrelio.wemission.personal.AgreementActivity;
import com.alrelio.wemission.school.SchoolActivity;

public class RegisterActivity extends Activity implements View.OnTouchListener, View.OnClickListener, Animation.AnimationListener {
    private InputMethodManager imm;
    private EditText nameEditView;
    private TextView toLoginButton, agreementButton, registerButton, schoolButton;
    private View nextView;
    /**
     * -1 until a gender is picked, then 1 for the male icon or 2 for the female icon; register()
     * refuses while it is -1.
     */
    private int gender;
    /**
     * 0 means no school chosen yet; only onActivityResult sets it.
     */
    private int schoolID;
    private View contentView;
    private Animation showAnimacation, pauseAnimacation, hideAnimacation, moveUpAnimacation, moveDownAnimacation;
    private TextView selectGenderHintView;
    /**
     * Pixel distance the content slides when the keyboard shows: the gender width plus the head
     * icon padding.
     */
    private int offset;
    /**
     * isRegistering blocks repeat taps on the register button; register() clears it on each
     * validation failure so the user can try again.
     */
    private boolean isImmersedStatusBar, isRegistering;
    /**
     * Resting top margin of the content layout; the raised position is margin - offset.
     */
    private int margin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // Kept so init() can pad the views by the status-bar height when the immersive bar is on.
        isImmersedStatusBar = ImmersedStatusBar.openImmersedStatusBar(this, false);
        init();
    }

    private void init() {
        SnowUpdate.setSoftwareFirstRun();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        showAnimacation = new AlphaAnimation(0, 1);
        showAnimacation.setDuration(200);
        showAnimacation.setAnimationListener(this);
        // Alpha 1 to 1 changes nothing visible; it only holds the hint on screen for 2000 ms
        // between fade-in and fade-out.
        pauseAnimacation = new AlphaAnimation(1, 1);
        pauseAnimacation.setDuration(2000);
        pauseAnimacation.setAnimationListener(this);
        hideAnimacation = new AlphaAnimation(1, 0);
        hideAnimacation.setDuration(200);
        hideAnimacation.setAnimationListener(this);
        gender = -1;
        final ImageView maleView = (ImageView) findViewById(R.id.male);
        final ImageView femaleView = (ImageView) findViewById(R.id.female);
        View.OnClickListener selectGenderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.equals(maleView)) {
                    maleView.setImageResource(R.drawable.head_boy_log);
                    femaleView.setImageResource(R.drawable.head_girl_gray_log);
                    gender = 1;
                } else {
                    maleView.setImageResource(R.drawable.head_boy_gray_log);
                    femaleView.setImageResource(R.drawable.head_girl_log);
                    gender = 2;
                }
                // The hint is only started while it is INVISIBLE, so repeated taps during the 2.4
                // s chain don't restart it; the hide step sets it back to INVISIBLE.
                if (selectGenderHintView.getVisibility() == View.INVISIBLE) {
                    selectGenderHintView.setVisibility(View.VISIBLE);
                    selectGenderHintView.startAnimation(showAnimacation);
                }
            }
        };
        offset = getResources().getDimensionPixelOffset(R.dimen.k_register_gender_width) + getResources().getDimensionPixelOffset(R.dimen.k_login_head_icon_padding);
        margin = getResources().getDimensionPixelOffset(R.dimen.k_navigationBar_height);
        // Y runs from the view's own position to -offset absolute pixels. The end of the animation
        // is what moves the layout.
        moveUpAnimacation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.ABSOLUTE, -offset);
        moveUpAnimacation.setDuration(200);
        moveUpAnimacation.setAnimationListener(this);
        moveDownAnimacation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.ABSOLUTE, offset);
        moveDownAnimacation.setDuration(200);
        moveDownAnimacation.setAnimationListener(this);
        maleView.setOnClickListener(selectGenderClickListener);
        femaleView.setOnClickListener(selectGenderClickListener);
        nameEditView = (EditText) findViewById(R.id.name);
        toLoginButton = (TextView) findViewById(R.id.login_button);
        toLoginButton.setOnTouchListener(this);
        agreementButton = (TextView) findViewById(R.id.agreement);
        agreementButton.setOnTouchListener(this);
        schoolButton = (TextView) findViewById(R.id.school);
        schoolButton.setOnTouchListener(this);
        registerButton = (TextView) findViewById(R.id.register);
        nextView = findViewById(R.id.next);
        nextView.setOnTouchListener(this);
        registerButton.setOnClickListener(this);
        contentView = findViewById(R.id.content_layout);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A large gap between the root view and the visible frame means the soft keyboard is showing
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom - r.top);
                Log.d("Keyboard Size", "Size: " + heightDifference);
                // Under 100 px of gap counts as keyboard hidden. Each branch tests the current top
                // margin, so a slide starts only from the opposite position and not on every
                // layout pass.
                if (heightDifference < 100) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    if (params.topMargin == margin - offset) {
                        AnimationSet animationSet = new AnimationSet(true);
                        // Fill-after holds the moved view in place until onAnimationEnd moves the
                        // shift into topMargin and clears the animation.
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
        // The gender click listener reads this field only when a click happens, which is after
        // init() has assigned it.
        selectGenderHintView = (TextView) findViewById(R.id.select_gender_hint);
        if (isImmersedStatusBar) {
            int statusBarHeight = SnowUtil.getStatusBarHeight(this);
            // With the immersive status bar, the head bar and the content are padded down by its
            // height so they don't sit under it.
            findViewById(R.id.head_bar).setPadding(0, statusBarHeight, 0, 0);
            contentView.setPadding(0, statusBarHeight, 0, 0);
        }
    }


    @SuppressLint("HandlerLeak")
    public void register() {
        // Checks run in order: gender, then school, then a non-empty name. The first one that
        // fails shows its tip and stops.
        if (gender == -1) {
            SnowUtil.showTips(this, R.string.select_xingbie);
            isRegistering = false;
        } else if (schoolID == 0) {
            SnowUtil.showTips(this, R.string.select_xuexiao);
            isRegistering = false;
        } else {
            String username = nameEditView.getText().toString();
            if ("".equals(username)) {
                SnowUtil.showTips(this, R.string.input_username_t);
                isRegistering = false;
            } else {
                // The keyboard is hidden before leaving. isRegistering stays true because this
                // activity finishes right after starting the next one.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                isRegistering = true;
                Intent intent = new Intent(this, UploadHeadIconActivity.class);
                intent.putExtra("gender", gender);
                intent.putExtra("name", username);
                intent.putExtra("schoolID", schoolID);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
                // Finishing removes the form, so Back from the upload screen doesn't return here.
                finish();
            }
        }
    }


    public void toLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void agreement(View view) {
        startActivity(new Intent(this, AgreementActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN on the school button or the next view opens SchoolActivity at once with
        // request code 0; the other buttons only get a text colour.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.equals(toLoginButton)) {
                    toLoginButton.setTextColor(getResources().getColor(R.color.blueBg_color));
                } else if (v.equals(agreementButton)) {
                    agreementButton.setTextColor(getResources().getColor(R.color.blueBg_color));
                } else if (v.equals(schoolButton) || v.equals(nextView)) {
                    startActivityForResult(new Intent(this, SchoolActivity.class), 0);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (v.equals(toLoginButton)) {
                    toLoginButton.setTextColor(getResources().getColor(R.color.blueBg_color));
                } else if (v.equals(agreementButton)) {
                    agreementButton.setTextColor(getResources().getColor(R.color.blueBg_color));
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the views' own click handling still
        // runs.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode are ignored; any result with data is used. A missing
        // "schoolID" extra gives 0, which register() treats as no school.
        if (data != null) {
            schoolID = data.getIntExtra("schoolID", 0);
            String name = SnowDatabase.QuerySchoolNameWithBranch(schoolID);
            schoolButton.setText(name);
        }


    }

    @Override
    public void onClick(View v) {

        // Only registerButton uses this listener. Setting the flag before calling register() means
        // a second tap is ignored until validation clears it.
        if (!isRegistering) {

            isRegistering = true;
            register();

        }

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hint chain: the show animation leads to the pause, the pause to the hide, and the hide
        // leaves the view INVISIBLE and clears it.
        if (animation.equals(showAnimacation)) {
            selectGenderHintView.startAnimation(pauseAnimacation);
        } else if (animation.equals(pauseAnimacation)) {
            selectGenderHintView.startAnimation(hideAnimacation);
        } else if (animation.equals(hideAnimacation)) {
            selectGenderHintView.setVisibility(View.INVISIBLE);
            selectGenderHintView.clearAnimation();
        } else {
            // Slide ends: the translation is moved into topMargin. Example: margin 48, offset 100.
            // Moving up gives -52, which equals margin - offset, so the next hidden-keyboard pass
            // slides down and sets it back to 48.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            if (animation.equals(moveUpAnimacation)) {
                params.topMargin -= offset;
            } else if (animation.equals(moveDownAnimacation)) {
                params.topMargin += offset;
            }
            contentView.setLayoutParams(params);
            // Clearing the filled-after animation stops the translation from being drawn on top of
            // the new margin, which would shift the view twice.
            contentView.clearAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }


}
