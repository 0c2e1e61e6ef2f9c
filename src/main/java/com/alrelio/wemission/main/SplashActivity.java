/*
 * Shows the splash screen, waits 2 s, then checks for an update. If SnowUpdate's handler gets a
 * Version, UpdateActivity opens; init() runs when it returns, or at once if there is no Version.
 * init() sends first runs to GuideActivity, users with a stored password to MainActivity, and
 * others to LoginActivity, then finishes. When MainActivity.isRunning() reports true, the splash
 * finishes at once and skips all of this.
 */
package com.alrelio.wemission.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowUpdate;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.compatible.miui6.ImmersedStatusBar;
import com.alrelio.wemission.personal.UpdateActivity;
import com.alrelio.wemission.protocol.Version;

public class SplashActivity extends Activity {
    boolean isFirstIn = false;


    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.isRunning()) {
            finish();
        } else {
            SnowDatabase.openSnowDatabase();
            setContentView(R.layout.splash);
            ImmersedStatusBar.openImmersedStatusBar(this, true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // not once the user has left the splash
                    if (!isFinishing()) delayInit();

                }
            }, 2000L);
        }
    }

    private void delayInit() {
        // The handler reads msg.obj as a Version; null means no update to offer.
        SnowUpdate.update(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Version version = (Version) msg.obj;
                if (version != null) {
                    // Request code 100. onActivityResult calls init() whatever the result, so the
                    // normal flow goes on after the update screen.
                    startActivityForResult(new Intent(SplashActivity.this, UpdateActivity.class).putExtra("version", version), 100);
                } else {
                    init();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void init() {
        if (SnowUpdate.softwareFirstRun()) {
            startActivity(new Intent(this, GuideActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            // A non-empty stored password is the sign that a user can go straight to MainActivity.
            if (!"".equals(SnowUser.getInstance().getPassword())) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
            overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        init();
    }
}
