/*
 * Posts one picture, passed as a string extra under IMAGE, through the compose screen inherited
 * from PostPersonalDynamicActivity. onCreate adds that picture to the inherited images list and
 * shows a cropped preview in the background, and adding more pictures is disabled. Pressing the
 * right button hides the keyboard and shows the publishing view, then calls uploadImages. Its
 * handler posts the text, the first entry of imageIds and an optional location to postPhotoAlbum,
 * and on success it returns result 200 and closes.
 */
package com.alrelio.wemission.dynamic;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicUploadImageActivity extends PostPersonalDynamicActivity {
    public static final String IMAGE = "image";

    private String image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on image having been set by the overridden checkIntent before this line.
        images.add(image);
        init();
    }

    private void init() {
        findViewById(R.id.more).setVisibility(View.GONE);
        final ImageView imageView = (ImageView) findViewById(R.id.image);
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                // The crop runs in doInBackground, off the UI thread, and onPostExecute shows the
                // bitmap on the UI thread.
                return SnowMediaUtil.cropBitmap(image, 168.0F, 168.0F);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                imageView.setImageBitmap(result);
                imageView.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    @Override
    protected void addPictureForInputBar() {
        // 此页不能添加图片
    }

    @Override
    @SuppressLint("HandlerLeak")
    protected void onRightViewClicked(View view) {
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        final String content = contentEdit.getText().toString();

        publishingView.show();
        uploadImages(0, new Handler() {
            public void handleMessage(Message msg) {
                try {
                    // Only the first id is sent. If imageIds is empty, images.get(0) throws
                    // JSONException, the catch below logs it, and nothing is posted.
                    JSONArray images = new JSONArray();
                    for (String imageid : imageIds) {
                        images.put(imageid);
                    }
                    JSONObject object = new JSONObject().put("content", content)
                                                        .put("image", images.get(0));

                    // Location is optional; when present, the address is sent as "city, street"
                    // with its coordinates.
                    if (location != null) {
                        object.put("address", location.getCity() + ", " + location.getStreet())
                              .put("longitude", location.getLongitude())
                              .put("latitude", location.getLatitude());
                    }

                    SnowNet.postHttp("userservice.svc/postPhotoAlbum",
                                     object,
                                     new Handler() {
                                         public void handleMessage(Message msg) {
                                             if (msg.what == 200) {
                                                 // Result 200 is returned before closing, so the
                                                 // launching screen can tell that a post succeeded.
                                                 setResult(200);
                                                 onBackViewClicked(null);
                                             } else {
                                                 publishingView.publishFailed();
                                                 // Clears the collected ids so a later attempt does
                                                 // not reuse them.
                                                 imageIds.clear();
                                             }
                                         }
                                     }, false, false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void checkIntent() {
        super.checkIntent();
        image = getIntent().getStringExtra(IMAGE);
        if (image == null || "".equals(image)) {
            onBackViewClicked(null);
        }
    }
}
