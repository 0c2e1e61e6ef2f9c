/*
 * Shows a non-cancellable prompt about a crash, whose text arrives in the EXCEPTION extra, and
 * then ends the app process. If there is no intent or the extra is empty, it finishes and kills
 * the process at once. The dialog is built in onCreate but shown only once the window is attached.
 * Declining kills the process. Accepting posts the device model, SDK level, app version code and
 * exception text to an upload path, then finishes. The reply handler logs what it receives and
 * kills the process.
 */
package com.alrelio.wemission.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowNet;

import org.json.JSONObject;

public class ExceptionActivity extends Activity implements IOS7Dialog.DialogListener {

    public static final String EXCEPTION = "exception";
    private String exception;

    private IOS7Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIntent();
        init();
    }

    private void checkIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            exit();
        } else {
            exception = intent.getStringExtra(EXCEPTION);
            if (exception == null || "".equals(exception)) {
                exit();
            }
        }
    }

    private void init() {
        dialog = new IOS7Dialog(this, IOS7Dialog.STYLE_PROMOT);
        dialog.setTitle(getString(R.string.throw_exception));
        dialog.setContent(getString(R.string.throw_exception_content));
        // Not cancellable, so the user has to press one of the two buttons.
        dialog.setCancelable(false);
        dialog.setDialogListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shown here rather than in onCreate, because the dialog needs the activity's window to be
        // attached.
        dialog.show();
    }

    @Override
    public void onNegativeButtonClick() {
        exit();
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onPositiveButtonClick() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device", Build.MODEL);
            jsonObject.put("sdk_version_code", Build.VERSION.SDK_INT);
            jsonObject.put("app_version_code", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            jsonObject.put("exception", exception);
            // The process ends inside this handler once it receives a message. The activity itself
            // is finished straight after the call.
            SnowNet.postHttp("/ResourceService.svc/uploadException", jsonObject, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.i("Exception", new StringBuilder().append(msg.what).append(", ").append(msg.obj).toString());
                    Process.killProcess(Process.myPid());
                }
            }, false, false);
        } catch (Exception e) {
            // If building the JSON or reading the package info throws, nothing is posted, and the
            // screen still finishes below.
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onCancelable() {
    }

    private void exit() {
        finish();
        // Ends the whole app process, not only this screen.
        Process.killProcess(Process.myPid());
    }
}
