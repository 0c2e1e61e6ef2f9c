/*
 * Publishes a personal post: when the right header view is tapped, the selected images are
 * uploaded one at a time, their returned ids are collected in imageIds, and then the text, the ids
 * and an optional location are sent in one request. The upload chain passes a single completion
 * Handler from step to step. When an upload fails, that Handler is parked in the handler field and
 * a dialog lets the user retry from the first image or go on without images. The location row
 * fills or clears the location field, which the final request reads.
 */
package com.alrelio.wemission.dynamic;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.baidu.location.BDLocation;
import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowLocation;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.view.PublishBaseActivity;
import com.alrelio.wemission.view.PublishingView;
import com.alrelio.wemission.view.SnowLine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostPersonalDynamicActivity extends PublishBaseActivity implements IOS7Dialog.DialogListener, PublishingView.OnHideListener {

    protected View locationLayout, deleteLocationView;
    protected SnowLine locationView;
    protected BDLocation location;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageIds = new ArrayList<String>();
        // The dialog cannot be cancelled, so one of its two buttons must pick up the parked
        // handler.
        dialog = new IOS7Dialog(this);
        dialog.setDialogListener(this).setTitle(getString(R.string.upload_image_failed)).setContent(getString(R.string.upload_image_failed_hint));
        dialog.setCancelable(false);
        publishingView = new PublishingView(this);
        publishingView.setOnHideListener(this);
        init();
    }

    private void init() {
        locationLayout = findViewById(R.id.location_layout);
        locationView = (SnowLine) findViewById(R.id.location);
        locationView.setOnClickListener(this);
        deleteLocationView = findViewById(R.id.delete_location);
        deleteLocationView.setOnClickListener(this);
    }


    // 先上传图片，再发布动态
    @SuppressLint("HandlerLeak") @Override
    protected void onRightViewClicked(View view) {
        super.onRightViewClicked(view);
        // Empty text blocks publishing even when images are chosen; text of only spaces still
        // passes this check.
        final String content = contentEdit.getText().toString();
        if (!"".equals(content)) {
            publishingView.show();
            // Runs only after every image has uploaded, or at once when there are none, so
            // imageIds holds the ids in upload order.
            uploadImages(0, new Handler() {
                public void handleMessage(android.os.Message msg) {
                    try {

                        JSONArray images = new JSONArray();
                        for (String imageid : imageIds) {
                            images.put(imageid);
                        }
                        JSONObject object = new JSONObject().put("content", content).put("images", images);
                        // The address joins city and street with ", ", e.g. "CityA" and "StreetB"
                        // give "CityA, StreetB". getLocation only stores a fix whose city and
                        // street are both non-empty.
                        if (location != null)
                            object.put("address", location.getCity() + ", " + location.getStreet())
                                    .put("longitude", location.getLongitude()).put("latitude", location.getLatitude());
                        // On success the caller gets result 200. On failure imageIds is cleared,
                        // because the next publish uploads every image again from index 0 and
                        // would otherwise add duplicate ids.
                        SnowNet.postHttp("userservice.svc/postPersonalDynamic", object, new Handler() {
                            public void handleMessage(android.os.Message msg) {
                                if (msg.what == 200) {
                                    setResult(200);
                                    publishingView.publishSuccess();
                                } else {
                                    publishingView.publishFailed();
                                    imageIds.clear();
                                }
                            }
                        }, false, false);
                    } catch (Exception e) {
                        // A JSONException while building the body is only logged, and no request
                        // is sent.
                        e.printStackTrace();
                    }
                }

            });

        } else {
            SnowUtil.showTips(this, R.string.content_edit_hint_);
        }
    }


    /**
     * Shows "locating" or "relocating" depending on whether a fix is already held. It turns the
     * row purple and shows the delete view before the result arrives.
     */
    @SuppressLint("HandlerLeak") private void getLocation() {
        if (location == null) {
            locationView.setSnowLineText(getString(R.string.locationing));
        } else {
            locationView.setSnowLineText(getString(R.string.relocationing));
        }
        locationView.setSnowLineTextColor(getResources().getColor(R.color.purple_color));
        locationView.setSnowLineIconColor(getResources().getColor(R.color.purple_color));
        deleteLocationView.setVisibility(View.VISIBLE);
        SnowLocation.getLocation(this, new Handler() {
            public void handleMessage(android.os.Message msg) {
                BDLocation bdLocation = (BDLocation) msg.obj;
                // A fix missing its city or street leaves the earlier location in place while the
                // row shows the failure text.
                if (bdLocation.getCity() != null && bdLocation.getStreet() != null && !"".equals(bdLocation.getCity()) && !"".equals(bdLocation.getStreet())) {
                    locationView.setSnowLineText(bdLocation.getCity() + ", " + bdLocation.getStreet());
                    location = bdLocation;
                } else {
                    locationView.setSnowLineText(getString(R.string.location_failed));
                }
            }
        });
    }

    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.location:
                getLocation();
                break;
            // Resets the row to gray and its default text, and drops the location so the post
            // carries no address fields.
            case R.id.delete_location:
                locationView.setSnowLineTextColor(getResources().getColor(R.color.gray_color));
                locationView.setSnowLineIconColor(getResources().getColor(R.color.gray_color));
                locationView.setSnowLineText(getString(R.string.show_location));
                deleteLocationView.setVisibility(View.GONE);
                location = null;
                break;
            default:
                break;
        }

    }

    protected List<String> imageIds;

    /**
     * Uploads image index, adds the returned id, then recurses with index+1. After the last index
     * it sends 200 to handler. With three images, indexes 0, 1 and 2 upload in turn and the
     * handler fires after the third. If index 1 fails, imageIds still holds the id from index 0,
     * and both dialog buttons clear it.
     */
    @SuppressLint("HandlerLeak")
    protected void uploadImages(final int index, final Handler handler) {
        if (images == null || images.size() == 0)
            handler.sendEmptyMessage(200);
        else {
            byte[] buffer = SnowMediaUtil.cropSourceImage(images.get(index));
            try {
                SnowNet.postHttp("streamservice.svc/uploadImage/6", buffer, new Handler() {
                    public void handleMessage(android.os.Message msg) {
                        if (msg.what == 200) {
                            imageIds.add((String) msg.obj);
                            if (index == images.size() - 1) {
                                if (handler != null)
                                    handler.sendEmptyMessage(200);
                            } else {
                                uploadImages(index + 1, handler);
                            }
                        } else {
                            // Parks the completion handler so the dialog buttons can resume or
                            // finish the chain.
                            PostPersonalDynamicActivity.this.handler = handler;
                            dialog.show();
                        }
                    }

                }, false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //-------------------------------------------- dialog -----------------------------------------------


    protected IOS7Dialog dialog;
    protected PublishingView publishingView;
    protected Handler handler;

    @Override
    public void onCancelable() {

    }

    /**
     * Skip: drops the collected ids and signals completion, so the post goes out with no images.
     * Nulling handler stops a second signal.
     */
    @Override
    public void onNegativeButtonClick() {
        imageIds.clear();
        if (handler != null) {
            handler.sendEmptyMessage(200);
            handler = null;
        }
    }

    /**
     * Retry: restarts from the first image with an empty id list. The chain keeps its own
     * reference to the handler, and a new failure parks it again.
     */
    @Override
    public void onPositiveButtonClick() {
        imageIds.clear();
        uploadImages(0, handler);
        handler = null;
    }

    @Override
    protected void loadOutTransition() {
        overridePendingTransition(R.anim.input_comment_out, R.anim.no_animation);
    }


    @Override
    public void onInputKeyBoaredShow() {
    }

    @Override
    public void OnHide(int hideCode) {
        // When the publishing view hides with code 1, the screen leaves through the back action;
        // other codes keep it open.
        if (hideCode == 1)
            onBackViewClicked(null);
    }


}
