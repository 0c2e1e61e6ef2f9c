/*
 * Shows one personal post with its comment thread. onCreate takes the post from the launching
 * intent, and init builds a list header from that copy before starting two server requests: one
 * refreshes the header from the server, the other loads the first page of comments. Comments are
 * paged by serial: serial 0 replaces the list, a nonzero serial appends to it, and a page with
 * fewer than ten items ends paging. Writing a comment or reply goes through
 * DynamicCommentActivity, and a result code of 200 reloads the first page. Liking posts to the
 * server, records the like locally and refetches the header.
 */
package com.alrelio.wemission.dynamic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.discover.TopicImageAdapter;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.protocol.DynamicComment;
import com.alrelio.wemission.protocol.DynamicLike;
import com.alrelio.wemission.protocol.PersonalDynamic;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowLine;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The XListView calls back into onRefresh and onLoadMore, and both lead to getDataFormServer with
 * a different serial.
 */
public class DynamicDetailActivity extends BaseActivity implements XListView.IXListViewListener {
    /**
     * Intent extra key; its value must be a Serializable PersonalDynamic, or checkIntent closes
     * the screen.
     */
    public static final String PERSONAL_DYNAMIC = "personalDynamic";

    /**
     * Starts as the copy from the intent and is replaced by the server copy each time the header
     * request succeeds. Its ID keys every request on this screen.
     */
    private PersonalDynamic personalDynamic;
    /**
     * Backing list of the comment adapter. It is cleared only by a successful serial-0 page, and
     * the Serial of its last element is where load-more resumes.
     */
    private List<DynamicComment> datas;
    private DynamicCommentAdaper adapter;
    private XListView contentView;

    private ImageView headIconView;
    private SnowLine posterGenderView;
    private TextView posterNameView;
    private TextView createTimeView;
    private TextView contentTextView;
    private GridView imagesView;
    private SnowLine commentCountView;
    private SnowLine locationView;

    private TextView likeCountView;
    private View likeCountLayout;
    private View likeListLayout;
    private GridView likeListView;
    private DynamicLikeAdapter likeAdapter;
    private List<DynamicLike> dynamicLikes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView and init, because init and initHeader read
        // personalDynamic right away. If the extra is missing, the screen is closed and onCreate
        // stops here.
        checkIntent();
        if (personalDynamic == null) {
            return;
        }
        setContentView(R.layout.activity_dynamic_detail);
        setTitle(R.string.dynamic_detail);
        init();
    }

    private void init() {
        contentView = (XListView) findViewById(R.id.content_view);
        contentView.setXListViewListener(this);
        datas = new ArrayList<DynamicComment>();
        adapter = new DynamicCommentAdaper(this, datas, personalDynamic);

        // initHeader fills the header from the intent copy so it shows at once, and it adds the
        // header before setAdapter below; on older Android versions, adding a header after the
        // adapter is set throws.
        initHeader();
        initPostCommentView();

        // Asynchronous. The header keeps the intent data until the response arrives, and it keeps
        // it for good if the request fails.
        getHeaderDataFormServer();

        contentView.setAdapter(adapter);
        getDataFormServer(0);
    }

    // 获取动态信息
    @SuppressLint("HandlerLeak")
    private void getHeaderDataFormServer() {
        try {
            // On status 200, msg.obj is read as a JSONObject and parsed again through its string
            // form into a fresh PersonalDynamic. Any other status leaves the header unchanged, and
            // an exception while starting the request is only printed.
            SnowNet.getHttp("userservice.svc/getDynamicDetail/" + personalDynamic.ID,
                            new Handler() {
                                public void handleMessage(Message msg) {
                                    if (msg.what == 200) {
                                        personalDynamic = new PersonalDynamic(((JSONObject) msg.obj).toString());
                                        bindHeaderData();
                                    }
                                }
                            }, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds the header views that initHeader created from the server copy, so it must run after
     * initHeader. It is also the only place that fills the image grid and loads the like list.
     */
    @SuppressLint("HandlerLeak")
    private void bindHeaderData() {
        SnowMediaUtil.loadIcon(personalDynamic.Icon,
                               1,
                               personalDynamic.Gender,
                               headIconView,
                               false);

        if (personalDynamic.Gender == SnowType.GenderType.Male) {
            posterGenderView.setSnowLineIconBackgroundDrawable(getResources().getDrawable(R.drawable.gender_male_shape));
            posterGenderView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
        } else {
            posterGenderView.setSnowLineIconBackgroundDrawable(getResources().getDrawable(R.drawable.gender_female_shape));
            posterGenderView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
        }
        posterNameView.setText(personalDynamic.Name);
        createTimeView.setText(SnowUtil.formatChatDate(personalDynamic.CreateTime));

        // Null or empty text hides the view entirely, so it takes no space in the header.
        if (personalDynamic.Content == null || "".equals(personalDynamic.Content)) {
            contentTextView.setText("");
            contentTextView.setVisibility(View.GONE);
        } else {
            contentTextView.setText(FaceConversionUtil.getInstace().getExpressionString(this, personalDynamic.Content));
            contentTextView.setVisibility(View.VISIBLE);
        }

        if (personalDynamic.Images == null || personalDynamic.Images.size() == 0) {
            imagesView.setVisibility(View.GONE);
        } else {
            imagesView.setVisibility(View.VISIBLE);
            // This local adapter hides the comment adapter field of the same name. Only the grid
            // gets it, and a new one is built on every refresh.
            TopicImageAdapter adapter = new TopicImageAdapter(this, personalDynamic.Images, imagesView);
            imagesView.setAdapter(adapter);
        }

        if (personalDynamic.CommentCount == 0) {
            commentCountView.setSnowLineText(getString(R.string.no_comment));
        } else {
            // For example, 3 comments give the text "3" followed by the tiaopinglun string.
            commentCountView.setSnowLineText(personalDynamic.CommentCount + getString(R.string.tiaopinglun));
        }
        locationView.setSnowLineText(personalDynamic.Address);

        // Only turns the like label red. Nothing here resets its color, so once the local database
        // records a like, the label stays red across refreshes.
        if (SnowDatabase.liked(SnowUser.getInstance().getUserID(), personalDynamic.ID)) {
            ((TextView) findViewById(R.id.like)).setTextColor(getResources().getColor(R.color.redBg_color));
        }

        // With no likes, both the count row and the list are hidden. Otherwise the count shows at
        // once, but the list stays hidden until the like request below succeeds.
        if (personalDynamic.LikeCount == 0) {
            likeCountLayout.setVisibility(View.GONE);
            likeListLayout.setVisibility(View.GONE);
        } else {
            // The count fills the placeholder in like_count_hint; for example, LikeCount 5 is
            // formatted into that string.
            likeCountView.setText(String.format(getString(R.string.like_count_hint), personalDynamic.LikeCount));
            likeCountLayout.setVisibility(View.VISIBLE);

            try {
                // Same id-dash-number path form as the comment request, here with 0.
                SnowNet.getHttp("userservice.svc/getDynamicLikes/" + personalDynamic.ID + "-0",
                                new Handler() {
                                    public void handleMessage(Message msg) {
                                        if (msg.what != 200) {
                                            return;
                                        }
                                        JSONArray array = (JSONArray) msg.obj;
                                        // Clearing before the refill keeps repeated header
                                        // refreshes, such as the one after a like, from
                                        // duplicating entries.
                                        dynamicLikes.clear();

                                        for (int i = 0; i < array.length(); i++) {
                                            try {
                                                // An entry that fails to parse is dropped silently.
                                                // A non-object entry makes optJSONObject return
                                                // null, and the NullPointerException from toString
                                                // is swallowed by the same catch.
                                                dynamicLikes.add(new DynamicLike(array.optJSONObject(i).toString()));
                                            } catch (Exception e) {
                                            }
                                        }

                                        // The adapter shows at most its own capped count, however
                                        // many likes were added.
                                        likeAdapter.notifyDataSetChanged();
                                        likeListLayout.setVisibility(View.VISIBLE);
                                    }
                                }, false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("InflateParams")
    private void initHeader() {
        // Inflated with no parent, because the ListView gives header views their own layout
        // params.
        View headerView = LayoutInflater.from(this).inflate(R.layout.dynamic_detail_head, null);

        headIconView = (ImageView) headerView.findViewById(R.id.poster_icon);
        SnowMediaUtil.loadIcon(personalDynamic.Icon,
                               1,
                               personalDynamic.Gender,
                               headIconView,
                               true);

        posterGenderView = (SnowLine) headerView.findViewById(R.id.poster_gender);
        if (personalDynamic.Gender == SnowType.GenderType.Male) {
            posterGenderView.setSnowLineIconBackgroundDrawable(getResources().getDrawable(R.drawable.gender_male_shape));
            posterGenderView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
        } else {
            posterGenderView.setSnowLineIconBackgroundDrawable(getResources().getDrawable(R.drawable.gender_female_shape));
            posterGenderView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
        }

        posterNameView = (TextView) headerView.findViewById(R.id.poster_name);
        posterNameView.setText(personalDynamic.Name);

        createTimeView = (TextView) headerView.findViewById(R.id.create_time);
        createTimeView.setText(SnowUtil.formatChatDate(personalDynamic.CreateTime));

        contentTextView = (TextView) headerView.findViewById(R.id.content_text);
        if (personalDynamic.Content == null || "".equals(personalDynamic.Content)) {
            contentTextView.setText("");
            contentTextView.setVisibility(View.GONE);
        } else {
            contentTextView.setText(FaceConversionUtil.getInstace().getExpressionString(this, personalDynamic.Content));
            contentTextView.setVisibility(View.VISIBLE);
        }

        // Only looked up here; bindHeaderData gives the grid its adapter once the server copy
        // arrives.
        imagesView = (GridView) headerView.findViewById(R.id.image_views);

        commentCountView = (SnowLine) headerView.findViewById(R.id.comment_count);
        if (personalDynamic.CommentCount == 0) {
            commentCountView.setSnowLineText(getString(R.string.no_comment));
        } else {
            commentCountView.setSnowLineText(personalDynamic.CommentCount + getString(R.string.tiaopinglun));
        }

        locationView = (SnowLine) headerView.findViewById(R.id.location);
        locationView.setSnowLineText(personalDynamic.Address);

        likeCountView = (TextView) headerView.findViewById(R.id.like_hint);
        likeCountLayout = headerView.findViewById(R.id.like_count_layout);
        // Only the count row is toggled here; bindHeaderData decides the like list's visibility.
        if (personalDynamic.LikeCount == 0) {
            likeCountLayout.setVisibility(View.GONE);
        } else {
            likeCountView.setText(String.format(getString(R.string.like_count_hint), personalDynamic.LikeCount));
            likeCountLayout.setVisibility(View.VISIBLE);
        }

        likeListLayout = headerView.findViewById(R.id.like_list_layout);
        likeListView = (GridView) headerView.findViewById(R.id.like_gridview);
        // This list object is shared with likeAdapter. Later code clears and refills it in place
        // rather than replacing it, so the adapter keeps seeing it.
        dynamicLikes = new ArrayList<DynamicLike>();
        likeAdapter = new DynamicLikeAdapter(this, dynamicLikes);
        likeListView.setAdapter(likeAdapter);

        // The header becomes the first row of the list, so it scrolls together with the comments.
        contentView.addHeaderView(headerView);
    }

    // 发布评论背景色设置
    @SuppressLint("ClickableViewAccessibility")
    private void initPostCommentView() {
        // Touch feedback for the comment bar: press darkens it, and release or cancel restores it.
        SnowLine postCommentView = (SnowLine) findViewById(R.id.comment);
        postCommentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SnowLine snowLine = (SnowLine) v;
                // Other actions, such as ACTION_MOVE, leave the colors as they are.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    snowLine.setBackgroundColor(getResources().getColor(R.color.background_color));
                    snowLine.setSnowLineTextColor(getResources().getColor(R.color.gray_color));
                    snowLine.setSnowLineIconColor(getResources().getColor(R.color.gray_color));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    snowLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                    snowLine.setSnowLineTextColor(getResources().getColor(R.color.drak_gray_color));
                    snowLine.setSnowLineIconColor(getResources().getColor(R.color.drak_gray_color));
                }
                // Returning false lets the view's own touch handling, including any click
                // listener, still run.
                return false;
            }
        });
    }

    // 获取服务器信息

    @SuppressLint("HandlerLeak")
    private void getDataFormServer(final long serial) {
        try {
            // Serial 0 asks for the first page, and any other serial continues after that comment.
            // For example, 23 comments arrive as pages of 10, 10 and 3, and only the page of 3
            // calls setNoMore.
            SnowNet.getHttp("userservice.svc/getDynamicComments/" + personalDynamic.ID + "-" + serial,
                            new Handler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 200) {
                                        if (serial == 0) {
                                            // Cleared only on success, so a failed refresh keeps
                                            // the old comments on screen.
                                            datas.clear();
                                        }
                                        JSONArray arr = (JSONArray) msg.obj;
                                        List<DynamicComment> comments = new ArrayList<DynamicComment>();
                                        for (int i = 0; i < arr.length(); i++) {
                                            try {
                                                // A comment that fails to parse is logged and
                                                // dropped, and the rest of the page still shows.
                                                comments.add(new DynamicComment(arr.getJSONObject(i).toString()));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        datas.addAll(comments);
                                        adapter.notifyDataSetChanged();

                                        // Counts raw array entries, including any that failed to
                                        // parse. A final page of exactly 10 items leaves load-more
                                        // on until the next request returns fewer.
                                        if (arr.length() < 10) {
                                            contentView.setNoMore();
                                        }
                                    }

                                    // Runs whatever the status, so the spinner always stops even
                                    // when the request fails; a first page asked for by load-more
                                    // stops the load-more spinner too.
                                    if (serial == 0) {
                                        contentView.stopRefresh();
                                    }
                                    contentView.stopLoadMore();
                                }
                            }, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 检查Intent
    private void checkIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            // Closing the screen does not stop onCreate, which returns on its own while
            // personalDynamic is null.
            onBackViewClicked(null);
        } else {
            // Null when the extra is absent; the null check below covers that case.
            personalDynamic = (PersonalDynamic) intent.getSerializableExtra(PERSONAL_DYNAMIC);
            if (personalDynamic == null) {
                onBackViewClicked(null);
            }
        }
    }

    public void comment(View view) {
        // Opens the editor for a top-level comment with no image slots and a 140-character limit.
        // Request code 789 is not checked when the result comes back.
        startActivityForResult(new Intent(this, DynamicCommentActivity.class)
                                       .putExtra("dynamicID", personalDynamic.ID)
                                       .putExtra("title", "dfsfds")
                                       .putExtra("hint", getString(R.string.comment_edit_hint))
                                       .putExtra("imageNum", 0)
                                       .putExtra("maxLength", 140),
                               789);
        // Called right after starting the editor so it slides in while this screen stays still.
        overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
    }

    public void replayComment(final DynamicComment comment) {
        // Same editor setup as comment, plus the commenter's ID, passed as a string through the +
        // "" concatenation, and the commenter's name for the reply.
        startActivityForResult(new Intent(this, DynamicCommentActivity.class)
                                       .putExtra("dynamicID", personalDynamic.ID)
                                       .putExtra("title", "dfsfds")
                                       .putExtra("hint", getString(R.string.comment_edit_hint))
                                       .putExtra("replayToID", comment.CommenterID + "")
                                       .putExtra("replayToName", comment.CommenterName)
                                       .putExtra("imageNum", 0)
                                       .putExtra("maxLength", 140),
                               789);
        overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request that returns result code 200 reloads the first page, which replaces the list
        // so the new comment shows; other result codes change nothing.
        if (resultCode == 200) {
            getDataFormServer(0);
        }
    }

    // 赞动态
    @SuppressLint("HandlerLeak")
    public void likeDynamic(View view) {
        try {
            // Always sends like 1 for the current post ID. On success it records the like locally
            // and then refetches the header, and that rebind turns the label red and reloads the
            // like list.
            SnowNet.postHttp("userservice.svc/likeDynamic",
                             new JSONObject().put("id",
                                                  personalDynamic.ID)
                                             .put("like", 1),
                             new Handler() {
                                 public void handleMessage(Message msg) {
                                     if (msg.what == 200) {
                                         SnowDatabase.setLiked(SnowUser.getInstance().getUserID(), personalDynamic.ID);
                                         getHeaderDataFormServer();
                                     }
                                 }
                             }, false, false);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Reloads only the comments; the header is not refetched here.
        getDataFormServer(0);
    }

    @Override
    public void onLoadMore() {
        // Pages on from the last loaded comment; with none loaded, the first page is asked for again.
        getDataFormServer(datas.isEmpty() ? 0 : datas.get(datas.size() - 1).Serial);
    }
}
