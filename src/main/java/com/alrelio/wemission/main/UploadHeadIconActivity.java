/*
 * Final step of registration: the user picks a profile picture, and then the account is created
 * and the picture uploaded. The camera writes to headIconTempFile; the gallery route uses a
 * multi-pick action limited to one image. Both then go through the system crop to a 750×750 square
 * in headIconFile, which editIcon shows. complete() calls SnowUtil.register with the gender, name
 * and school passed in the intent, plus the device ID. Only when that succeeds are the cropped
 * bytes posted. After a successful upload the picture and user data are saved locally and
 * MainActivity opens.
 */
package com.alrelio.wemission.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowProgressWindow;

import java.io.File;

public class UploadHeadIconActivity extends BaseActivity {
    /**
     * Request codes that tell onActivityResult which step returned.
     */
    private static final int UPLOAD_ICON_FROM_CAMERA_REQUEST_CODE = 0x87b, UPLOAD_ICON_FROM_GALLERY_REQUEST_CODE = 0x87c, CROP_IMAGE_REQUEST_CODE = 0x87e;
    private ImageView headIconView;
    /**
     * headIconTempFile receives the camera capture; headIconFile receives the crop output that is
     * shown and uploaded.
     */
    private File headIconFile, headIconTempFile;
    /**
     * True once a cropped image has been decoded into the view; complete() requires it.
     */
    private boolean isSet;
    private View headIconLayout;
    private int gender;
    private String name;
    private int schoolID;
    private IOS7Menu menu;
    private SnowProgressWindow progressWindow;
    private boolean registering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightViewVisible(false);
        setTitle(R.string.upload_head_icon);
        setContentView(R.layout.activity_upload_head_icon);
        registering = false;
        Intent intent = getIntent();
        // Missing extras give 0 for gender and schoolID and null for name, and these are passed to
        // register as they are.
        gender = intent.getIntExtra("gender", 0);
        name = intent.getStringExtra("name");
        schoolID = intent.getIntExtra("schoolID", 0);
        progressWindow = new SnowProgressWindow(this);
        init();
    }

    private void init() {
        headIconFile = new File(SnowMediaUtil.getTempDirectory(), "headicon.jpg");
        // Old files are deleted so the later exists() checks only see files written in this
        // session.
        if (headIconFile.exists()) {
            headIconFile.delete();
        }
        headIconTempFile = new File(SnowMediaUtil.getTempDirectory(), "headicon_tmp.jpg");
        if (headIconTempFile.exists()) {
            headIconTempFile.delete();
        }
        menu = new IOS7Menu(this);
        menu.addMenuItem(new IOS7Menu.MenuItem(1, getString(R.string.camera)));
        menu.addMenuItem(new IOS7Menu.MenuItem(2, getString(R.string.gallery)));
        menu.setOnMenuItemClickListener(new IOS7Menu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
                switch (menuItem.menuId) {
                    case 1:
                        // The camera saves the full image to the temp file through EXTRA_OUTPUT
                        // instead of returning a thumbnail.
                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(headIconTempFile)).putExtra("return-data", false), UPLOAD_ICON_FROM_CAMERA_REQUEST_CODE);
                        break;

                    case 2:
                        // The picker returns its selection in the "all_path" string array;
                        // max_count 1 asks for a single image.
                        Intent i = new Intent("com.alrelio.weMission.ACTION_MULTIPLE_PICK").putExtra("max_count", 1);
                        startActivityForResult(i, UPLOAD_ICON_FROM_GALLERY_REQUEST_CODE);
                        break;
                }
            }
        });
        headIconView = (ImageView) findViewById(R.id.head_icon);
        headIconLayout = findViewById(R.id.head_icon_lauout);
        headIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case UPLOAD_ICON_FROM_CAMERA_REQUEST_CODE:
                // A capture is detected by the temp file existing, not by resultCode.
                if (headIconTempFile.exists()) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(Uri.fromFile(headIconTempFile), "image/*");
                    intent.putExtra("crop", "true");
                    // A 1:1 aspect with 750×750 output gives a square JPEG, written to
                    // headIconFile through the "output" extra.
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 750);
                    intent.putExtra("outputY", 750);
                    intent.putExtra("scale", true);
                    intent.putExtra("scaleUpIfNeeded", true);
                    intent.putExtra("output", Uri.fromFile(headIconFile));//将剪切的图片保存到目标Uri中
                    intent.putExtra("return-data", false);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    intent.putExtra("noFaceDetection", true); // no face detection
                    startActivityForResult(intent, CROP_IMAGE_REQUEST_CODE);
                }
                break;

            case UPLOAD_ICON_FROM_GALLERY_REQUEST_CODE:
                if (data != null) {
                    String[] paths = data.getStringArrayExtra("all_path");
                    // Exactly one path is required; an empty or larger selection starts no crop.
                    if (paths != null && paths.length == 1) {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        File file = new File(paths[0]);
                        intent.setDataAndType(Uri.fromFile(file), "image/*");
                        intent.putExtra("crop", "true");
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("outputX", 750);
                        intent.putExtra("outputY", 750);
                        intent.putExtra("scale", true);
                        intent.putExtra("scaleUpIfNeeded", true);
                        intent.putExtra("output", Uri.fromFile(headIconFile));//将剪切的图片保存到目标Uri中
                        intent.putExtra("return-data", false);
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        intent.putExtra("noFaceDetection", true); // no face detection
                        startActivityForResult(intent, CROP_IMAGE_REQUEST_CODE);
                    }
                }
                break;

            case CROP_IMAGE_REQUEST_CODE:
                // The crop's resultCode is ignored; editIcon shows the image only if headIconFile
                // exists.
                editIcon();
                break;
        }
    }

    private void editIcon() {
        if (headIconFile.exists()) {
            headIconView.setImageBitmap(BitmapFactory.decodeFile(headIconFile.getAbsolutePath()));
            isSet = true;
        }
    }

    @SuppressLint("HandlerLeak")
    public void complete(View view) {
        if (isSet && headIconFile.exists()) {
            if (!registering) {
                registering = true;
                // The cropped bytes are read once and reused for both the upload and the local
                // save.
                final byte[] buffer = SnowMediaUtil.cropSourceImage(headIconFile.getAbsolutePath());
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                String imei = telephonyManager.getDeviceId();
                progressWindow.show();
                // register's handler reports success as what == 200; only then does the image
                // upload start.
                SnowUtil.register(name, gender, schoolID, imei, new Handler() {

                    @Override
                    public void handleMessage(Message registerMsg) {

                        try {
                            if (registerMsg.what == 200) {
                                SnowNet.postHttp("streamservice.svc/uploadImage/1", buffer, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (msg.what == 200) {

                                            // The picture is saved under the icon name now held by
                                            // the SnowUser instance. Then the user data is saved
                                            // and MainActivity starts.
                                            SnowMediaUtil.savePicture(SnowUser.getInstance().getIcon(), buffer, 3);
                                            SnowUser.getInstance().saveUserData();
                                            startActivity(new Intent(UploadHeadIconActivity.this, MainActivity.class));
                                            finish();
                                        }
                                        // Whatever the upload result, the flag is cleared and the
                                        // progress window closed, so a failed upload can be
                                        // retried.
                                        registering = false;
                                        progressWindow.dismiss();
                                    }
                                }, false, true);
                            } else {
                                registering = false;
                                progressWindow.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            // Shown when no cropped picture has been set yet.
            SnowUtil.showTips(this, R.string.plese_upload_head_icon);
        }
    }


}
