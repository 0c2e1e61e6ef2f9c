/*
 * Shows one mission's detail screen. It is a comment list whose header holds the poster, the text,
 * the reward, the deadline, the voters and those who completed the mission, and a comment/vote bar
 * sits below it. Startup reads a mission ID or a MissionItem from the Intent and paints the header
 * from the MissionItem at once. It then posts to getMissionDetail and redraws everything from the
 * returned MissionDetail, which also rebuilds the adapters, the bottom vote button and the
 * overflow menu. Later actions either reload the whole detail (closing, appending, commenting, any
 * returned activity) or patch missionDetail in place (voting). Comments page in after the last
 * loaded comment's Serial, ten at a time.
 */
package com.alrelio.wemission.mission.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrolix.view.IOS7Dialog;
import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.discover.TopicImageAdapter;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.mission.mymission.FinishMissionActivity;
import com.alrelio.wemission.mission.vote.MissionVoteGridViewAdapter;
import com.alrelio.wemission.mission.vote.MissionVoteListActivity;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.MissionComment;
import com.alrelio.wemission.protocol.MissionDetail;
import com.alrelio.wemission.protocol.MissionItem;
import com.alrelio.wemission.protocol.MissionVote;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.report.Report;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowGridView;
import com.alrelio.wemission.view.SnowIconView;
import com.alrelio.wemission.view.SnowLine;
import com.alrelio.wemission.view.SnowTextArea;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for list refresh and load-more, touches on the bottom bar,
 * clicks and the shared IOS7Dialog buttons, so all of that routing lives in the methods below.
 */
@SuppressLint("SimpleDateFormat")
public class MissionDetailActivity extends BaseActivity implements View.OnClickListener,
        XListView.IXListViewListener, View.OnTouchListener, IOS7Dialog.DialogListener {

    /**
     * Intent extra key for the mission ID; checkIntent reads the same literal, and the key is
     * passed on to the supplement editor, the comment editor and the vote list.
     */
    public static final String MISSION_ID = "missionID";
    /**
     * Extra holding a serializable MissionItem, used only to paint the header before the server
     * reply arrives.
     */
    public static final String MISSION_ITEM = "missionItem";

    /**
     * Request codes for screens started from here; onActivityResult ignores the code and reloads
     * the detail on every return, so changing these values does not change this screen's handling.
     */
    public static final int MISSIOM_COMMENT_REQUEST_CODE = 291;
    public static final int COMMENT_COMMENT_REQUEST_CODE = 292;
    public static final int ADD_MISSIONSUPPLEMENTS_REQUEST_CODE = 295;

    /**
     * Null until the first getMissionDetail reply parses; replaced wholesale on each reload and
     * patched in place by vote replies. vote, initMenu, onLoadMore and onPositiveButtonClick read
     * it without a null check, so they assume that reply has already arrived.
     */
    private MissionDetail missionDetail;
    /**
     * Summary from the Intent; null when only an ID was passed, in which case the header stays at
     * its layout defaults until the reply.
     */
    private MissionItem missionItem;

    private XListView contentView;
    private ImageView headIconView;
    private TextView missionTitleView;
    private TextView nickNameView;
    private SnowIconView genderView;
    private SnowTextArea missionContentView;
    private View voteObjectLayout;
    private SnowIconView voteObjectIcon;
    private TextView voteObjectText;
    private SnowIconView rewardIconView;
    private TextView rewardHintView;
    private TextView locationHintView;
    private TextView lasttimeHintView;
    private SnowLine commentCountView;
    private SnowLine createTimeView;
    private RelativeLayout voteListView;
    private TextView voteListHintView;
    private SnowGridView voteGridView;
    private BaseAdapter voteGridViewAdapter;
    private RelativeLayout successfulListView;
    private TextView successfulListHintView;
    private SnowGridView successfulGridView;
    private BaseAdapter successfulGridViewAdapter;

    /**
     * Comment list adapter; null until the first detail reply, which is why onLoadMore checks it
     * before notifying.
     */
    private BaseAdapter adapter;
    /**
     * Comment chosen as reply or report target through setReplyComment; cleared after any activity
     * result so later bar comments go to the mission itself.
     */
    private MissionComment replyComment;
    private View headView;
    private String missionID;
    private SnowLine commentView;
    private SnowLine voteView;
    /**
     * One dialog serves both the cancelled-vote notice and the cancel-vote confirmation; its
     * button callbacks come back to this activity, and onPositiveButtonClick tells the two apart
     * by VoteStatus.
     */
    private IOS7Dialog dialog;
    private SnowGridView imageViews;
    private ImageView statusView;

    /**
     * Rebuilt by initMenu after each successful detail load; null before that, which
     * onRightViewClicked checks.
     */
    private IOS7Menu menu;

    /**
     * Created together with the menu in initMenu, so report() and menu item 4 both need a
     * completed load.
     */
    private Report report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkIntent must run first because it sets missionID and missionItem, which every later
        // step reads; initView must come before initHeaderData, which writes into the views it
        // finds.
        checkIntent();
        setContentView(R.layout.activity_mission_detail);
        setTitle(R.string.mission_detail);
        initView();
        initHeaderData();
        // The request answers asynchronously on the main thread's Handler, replacing the
        // provisional header drawn from missionItem.
        loadHeadDataFormServer();
    }

    /**
     * Paints the header from the Intent's MissionItem as a placeholder and does nothing when no
     * item was passed. It mirrors bindHeadData but also formats a non-underway deadline as a date,
     * and it does not touch images, the vote object, completers or the status stamp.
     */
    private void initHeaderData() {
        if (missionItem != null) {
            // The list gets an adapter with no detail yet, so the header added in initView is
            // shown in the list before the reply arrives.
            contentView.setAdapter(new MissionCommentAdapter(null, this));
            // Clears earlier paragraphs so the body and supplements are not appended twice.
            missionContentView.removeAllViews();
            SnowMediaUtil.loadIcon(missionItem.MissionerIcon,
                    1,
                    missionItem.MissionerGender,
                    headIconView,
                    true);
            SnowMediaUtil.updateIcon(missionItem.MissionerIcon,
                    missionItem.MissionerGender,
                    2);
            missionTitleView.setText(missionItem.MissionTitle);
            nickNameView.setText(missionItem.MissionerName);
            if (missionItem.MissionerGender == SnowType.GenderType.Male) {
                genderView.setBackgroundResource(R.drawable.gender_male_shape);
                genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
            } else {
                genderView.setBackgroundResource(R.drawable.gender_female_shape);
                genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
            }
            // Body and each supplement pass through FaceConversionUtil and are added as separate
            // paragraphs; each supplement is first wrapped by the append format string.
            missionContentView.addContent(FaceConversionUtil.getInstace().getExpressionString(
                    this, missionItem.Content));
            if (missionItem.Supplements != null) {
                for (String text : missionItem.Supplements) {
                    missionContentView.addContent(FaceConversionUtil.getInstace()
                            .getExpressionString(this, String.format(getString(R.string.append),
                                    text)));
                }
            }
            // RewardType picks hint and icon: 0 uses the thank-you icon on blue, 1 the money icon
            // on yellow with the amount, 2 the food icon on green; any other value leaves both
            // views as the layout had them. Within 0 and 1, the category chooses the wording.
            switch (missionItem.RewardType) {
                case 0:
                    switch (missionItem.Category) {
                        case SnowType.MissionCategory.Market:
                            rewardHintView.setText(getString(R.string.market_mianyi));
                            break;
                        case SnowType.MissionCategory.Activity:
                            rewardHintView.setText(getString(R.string.free));
                            break;
                        case SnowType.MissionCategory.Job:
                            rewardHintView.setText(getString(R.string.job_mianyi));
                            break;
                        default:
                            rewardHintView.setText(getString(R.string.xiexie));
                            break;
                    }
                    rewardIconView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconRewardThankyou
                            .ordinal()]);
                    rewardIconView.setBackgroundResource(R.drawable.blue_shape);
                    break;
                case 1:
                    switch (missionItem.Category) {
                        case SnowType.MissionCategory.Market:
                            // Reward is cast to int for the format, so a Reward of 12.5 is shown
                            // as 12.
                            rewardHintView.setText(String.format(getString(R.string.market_money),
                                    (int) missionItem.Reward));
                            break;
                        case SnowType.MissionCategory.Activity:
                            rewardHintView.setText(String.format(getString(R.string.activity_money),
                                    (int) missionItem.Reward));
                            break;
                        case SnowType.MissionCategory.Job:
                            rewardHintView.setText(String.format(getString(R.string.job_money),
                                    (int) missionItem.Reward));
                            break;
                        default:
                            // Outside the three known categories, the amount is concatenated
                            // between two strings instead of formatted, e.g. Reward 30.0 gives the
                            // choujin text, then "30", then the yuan text.
                            rewardHintView.setText(getString(R.string.choujin)
                                    + (int) missionItem.Reward
                                    + getString(R.string.yuan));
                            break;
                    }
                    rewardIconView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconRewardMoney.ordinal()]);
                    rewardIconView.setBackgroundResource(R.drawable.yellow_shape);
                    break;
                case 2:
                    rewardHintView.setText(getString(R.string.qingchifan));
                    rewardIconView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFood.ordinal()]);
                    rewardIconView.setBackgroundResource(R.drawable.green_shape);
                    break;
                default:
                    break;
            }
            locationHintView.setText(SnowDatabase.QuerySchoolNameWithBranch(missionItem.SchoolID));
            // An underway mission gets SnowUtil.formatExpireTime; every other status shows the
            // expiry as a date in the vote_expire_time pattern.
            if (missionItem.Status == SnowType.MissionStatus.Underway) {
                lasttimeHintView.setText(SnowUtil.formatExpireTime(missionItem.ExpireTime));
            } else {
                // ExpireTime is in seconds; multiplying by 1000.0 before the cast gives the
                // milliseconds that Date expects, e.g. 86400.5 becomes 86400500.
                Date date = new Date((long) (missionItem.ExpireTime * 1000.0));
                SimpleDateFormat formatter = new SimpleDateFormat(ContextUtil.getInstance()
                        .getString(R.string.vote_expire_time));
                String dateString = formatter.format(date);
                lasttimeHintView.setText(dateString);
            }
            // The voter strip appears only with at least one vote. The all_voter link also needs
            // more votes than the vote_vice_item_num resource and the viewer to be the poster:
            // with that resource at 8, the poster sees the link at 9 votes but not at 8, and other
            // users never see it.
            if (missionItem.MissionVoteCount > 0) {
                voteListView.setVisibility(View.VISIBLE);
                voteListHintView.setText(missionItem.MissionVoteCount
                        + getString(R.string.weitongxuebaoming));
                voteGridView.setVisibility(View.VISIBLE);
                if (missionItem.MissionVoteCount > getResources().getInteger(
                        R.integer.vote_vice_item_num)
                        && missionItem.MissionerID == SnowUser.getInstance().getUserID()) {
                    findViewById(R.id.all_voter).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.all_voter).setVisibility(View.GONE);
                }
            } else {
                voteListView.setVisibility(View.GONE);
                voteGridView.setVisibility(View.GONE);
            }
            // Zero comments shows the no_comment text; otherwise the count is followed by the
            // suffix, e.g. 3 gives "3" plus tiaopinglun.
            if (missionItem.MissionCommentCount > 0) {
                commentCountView.setSnowLineText(missionItem.MissionCommentCount
                        + getString(R.string.tiaopinglun));
            } else {
                commentCountView.setSnowLineText(getString(R.string.no_comment));
            }
            // CreateTime is cast to long before formatting, dropping any fraction.
            createTimeView.setSnowLineText(SnowUtil.formatChatDate((long) missionItem.CreateTime));
        }

    }

    /**
     * Rebuilds the overflow menu and a fresh Report from missionDetail on every completed load.
     * Item ids: 1 finish or close, 2 append content, 3 vote list, 4 report. The poster of a
     * mission that is not underway gets only 3. The poster of an underway mission gets 3 and 1
     * (finish) when votes exist, or only 1 (close) when none, plus 2 in both cases. Anyone else
     * gets only 4.
     */
    private void initMenu() {
        report = new Report(this);
        menu = new IOS7Menu(this);
        List<IOS7Menu.MenuItem> menuItems = new ArrayList<IOS7Menu.MenuItem>();
        if (missionDetail.MissionerID == SnowUser.getInstance().getUserID()) {
            if (missionDetail.Status != SnowType.MissionStatus.Underway) {
                menuItems.add(new IOS7Menu.MenuItem(3, getString(R.string.show_votes)));
            } else {
                if (missionDetail.MissionVoteCount != 0) {
                    menuItems.add(new IOS7Menu.MenuItem(3, getString(R.string.show_votes)));
                    menuItems
                            .add(new IOS7Menu.MenuItem(1, getString(R.string.finish_mission)));
                } else {
                    menuItems.add(new IOS7Menu.MenuItem(1, getString(R.string.close_mission)));
                }
                menuItems
                        .add(new IOS7Menu.MenuItem(2, getString(R.string.append_content)));
            }
        } else {
            menuItems
                    .add(new IOS7Menu.MenuItem(4, getString(R.string.report_mission)));
        }
        menu.addMenuItems(menuItems);
        menu.setOnMenuItemClickListener(new IOS7Menu.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(IOS7Menu.MenuItem item) {
                // Id 1 splits on the vote count. With no votes the mission is closed directly
                // through finishMission. Otherwise FinishMissionActivity opens with request code
                // 0, and its return reloads the detail through onActivityResult.
                switch (item.menuId) {
                    case 1:
                        if (missionDetail.MissionVoteCount == 0) {
                            finishMission();
                        } else {
                            startActivityForResult(new Intent(MissionDetailActivity.this,
                                    FinishMissionActivity.class)
                                    .putExtra("missionId", missionID), 0);
                        }
                        break;
                    case 2:
                        // The supplement editor gets a 140-character limit and this mission's ID.
                        // Its return, under ADD_MISSIONSUPPLEMENTS_REQUEST_CODE, reloads the
                        // detail, which re-reads Supplements.
                        startActivityForResult(new Intent(MissionDetailActivity.this,
                                AddMissionSupplementsActivity.class)
                                .putExtra("title", getString(R.string.append_content))
                                .putExtra("maxLength", 140)
                                .putExtra(MissionDetailActivity.MISSION_ID, missionID)
                                .putExtra("hint",
                                        getString(R.string.appent_content_hint)),
                                ADD_MISSIONSUPPLEMENTS_REQUEST_CODE);
                        // Replaces the default transition with input_comment_in for the editor and
                        // no_animation for this screen.
                        overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
                        break;
                    case 3:
                        startActivity(new Intent(MissionDetailActivity.this,
                                MissionVoteListActivity.class).putExtra(MISSION_ID,
                                missionID));
                        break;
                    case 4:
                        report.report(Report.ReportType.TYPE_REPORT_MISSION, missionID);
                        break;
                }
            }
        });
    }

    /**
     * Finds every view once. Header views come from mission_datail_head, which is inflated without
     * a parent and attached as the list header. The comment/vote bar and the image grid come from
     * the activity layout. Both bar items get this activity's touch listener, for the pressed
     * look, and its click listener, for the action.
     */
    @SuppressLint({
            "InflateParams", "ClickableViewAccessibility"
    })
    private void initView() {
        contentView = (XListView) findViewById(R.id.content);
        contentView.setXListViewListener(this);
        headView = LayoutInflater.from(this).inflate(R.layout.mission_datail_head, null);
        headIconView = (ImageView) headView.findViewById(R.id.head_icon);
        headIconView.setOnClickListener(this);
        missionTitleView = (TextView) headView.findViewById(R.id.mission_title);
        nickNameView = (TextView) headView.findViewById(R.id.nick_name);
        nickNameView.setOnClickListener(this);
        genderView = (SnowIconView) headView.findViewById(R.id.gender);
        missionContentView = (SnowTextArea) headView.findViewById(R.id.mission_content);
        voteObjectLayout = headView.findViewById(R.id.vote_object);
        voteObjectIcon = (SnowIconView) headView.findViewById(R.id.vote_object_icon);
        voteObjectText = (TextView) headView.findViewById(R.id.vote_object_hint);
        rewardIconView = (SnowIconView) headView.findViewById(R.id.reward_icon);
        rewardHintView = (TextView) headView.findViewById(R.id.reward_hint);
        locationHintView = (TextView) headView.findViewById(R.id.location_hint);
        lasttimeHintView = (TextView) headView.findViewById(R.id.lasttime_hint);
        voteListView = (RelativeLayout) headView.findViewById(R.id.vote_list);
        voteListHintView = (TextView) headView.findViewById(R.id.vote_list_hint);
        voteGridView = (SnowGridView) headView.findViewById(R.id.vote_gridview);
        commentCountView = (SnowLine) headView.findViewById(R.id.comment_count);
        createTimeView = (SnowLine) headView.findViewById(R.id.create_time);
        successfulListView = (RelativeLayout) headView.findViewById(R.id.successful_list);
        successfulListHintView = (TextView) headView.findViewById(R.id.successful_list_hint);
        successfulGridView = (SnowGridView) headView.findViewById(R.id.successful_gridview);
        contentView.addHeaderView(headView);
        commentView = (SnowLine) findViewById(R.id.comment);
        commentView.setOnTouchListener(this);
        commentView.setOnClickListener(this);
        voteView = (SnowLine) findViewById(R.id.vote);
        voteView.setOnTouchListener(this);
        voteView.setOnClickListener(this);
        // The dialog can be cancelled, and its buttons and cancel all report back through this
        // activity's DialogListener methods.
        dialog = new IOS7Dialog(this);
        dialog.setCancelable(true);
        dialog.setDialogListener(this);
        imageViews = (SnowGridView) findViewById(R.id.image_views);
        statusView = (ImageView) headView.findViewById(R.id.mission_status);
    }

    /**
     * Fetches the full detail and redraws from it. It is called at start, on pull-to-refresh,
     * after any returned activity and after a mission is closed. The nested arrays are read from
     * the reply one by one and assigned onto the parsed detail. A missing array throws
     * JSONException, which is only printed and skips everything after it, so the header, menu and
     * adapters keep their previous state.
     */
    @SuppressLint("HandlerLeak")
    private void loadHeadDataFormServer() {
        try {
            SnowNet.postHttp("missionservice.svc/getMissionDetail/"
                    + missionID, new JSONObject(), new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // Only status 200 is handled; any other code changes nothing on screen.
                    if (msg.what == 200) {
                        Log.i("MissionDetailActivity", msg.obj + "");
                        missionDetail = null;
                        missionDetail = SimpleJsonUtil.jsonObjectToObject(
                                (JSONObject) msg.obj, MissionDetail.class);
                        try {
                            missionDetail.MissionComments = SimpleJsonUtil
                                    .jsonArrayToList(((JSONObject) msg.obj)
                                            .getJSONArray("MissionComments"),
                                            MissionComment.class);
                            // The first page holds up to ten comments, so a total under ten means
                            // there is nothing more to page in, and load-more is turned off.
                            if (missionDetail.MissionCommentCount < 10) {
                                contentView.setNoMore();
                            }
                            missionDetail.MissionVotes = SimpleJsonUtil
                                    .jsonArrayToList(((JSONObject) msg.obj)
                                            .getJSONArray("MissionVotes"),
                                            MissionVote.class);
                            missionDetail.MissionSelectedVoters = SimpleJsonUtil
                                    .jsonArrayToList(((JSONObject) msg.obj)
                                            .getJSONArray("MissionSelectedVoters"),
                                            MissionVote.class);
                            // Supplements and Images are always built as fresh lists here, so
                            // bindHeadData can iterate them without null checks.
                            missionDetail.Supplements = new ArrayList<String>();
                            JSONArray supplements = ((JSONObject) msg.obj)
                                    .getJSONArray("Supplements");
                            for (int i = 0; i < supplements.length(); i++) {
                                missionDetail.Supplements.add(supplements.getString(i));
                            }
                            missionDetail.Images = new ArrayList<String>();
                            JSONArray imageNames = ((JSONObject) msg.obj)
                                    .getJSONArray("Images");
                            for (int i = 0; i < imageNames.length(); i++) {
                                missionDetail.Images.add(imageNames.getString(i));
                            }
                            // bindHeadData runs before initBottomStatus, which in turn builds the
                            // menu, so both read the freshly parsed detail. A new comment adapter
                            // replaces the old one on every reload.
                            bindHeadData();
                            initBottomStatus();
                            adapter = new MissionCommentAdapter(missionDetail,
                                    MissionDetailActivity.this);
                            contentView.setAdapter(adapter);
                            // The voter grid adapter is rebuilt on the new MissionVotes list; the
                            // vote replies later edit that list and then only notify the adapter.
                            voteGridViewAdapter = new MissionVoteGridViewAdapter(
                                    MissionDetailActivity.this,
                                    missionDetail.MissionVotes);
                            voteGridView.setAdapter(voteGridViewAdapter);
                            // The completers grid gets a new adapter only when MissioneeCount is
                            // nonzero; at zero, bindHeadData has already hidden the row and grid.
                            if (missionDetail.MissioneeCount != 0) {
                                successfulGridViewAdapter = new MissionVoteGridViewAdapter(
                                        MissionDetailActivity.this,
                                        missionDetail.MissionSelectedVoters);
                                successfulGridView.setAdapter(successfulGridViewAdapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the bottom vote button for viewers who are not the poster. Its text follows VoteStatus
     * (voted, not voted, cancelled), and it is visible only while the mission is underway. For the
     * poster the button keeps its layout state. The method always ends by rebuilding the menu.
     */
    private void initBottomStatus() {
        if (SnowUser.getInstance().getUserID() != missionDetail.MissionerID) {
            if (missionDetail.VoteStatus == SnowType.MissionVoteStatus.Voted) {
                voteView.setSnowLineText(getString(R.string.vote_cancel));
            } else if (missionDetail.VoteStatus == SnowType.MissionVoteStatus.UnVote) {
                voteView.setSnowLineText(getString(R.string.vote));
            } else if (missionDetail.VoteStatus == SnowType.MissionVoteStatus.Cancel) {
                voteView.setSnowLineText(getString(R.string.vote_canceled));
            }
            if (missionDetail.Status == SnowType.MissionStatus.Underway) {
                voteView.setVisibility(View.VISIBLE);
            } else {
                voteView.setVisibility(View.GONE);
            }
        }
        initMenu();
    }

    /**
     * Redraws the header from missionDetail after each load. Unlike initHeaderData, it also sets
     * the vote object, completers, images and status stamp, always uses formatExpireTime, passes
     * Reward to the formats unconverted, and ends the refresh state of the list.
     */
    @SuppressLint("SimpleDateFormat")
    private void bindHeadData() {
        missionContentView.removeAllViews();
        SnowMediaUtil.loadIcon(missionDetail.MissionerIcon,
                1,
                missionDetail.MissionerGender,
                headIconView,
                false);
        missionTitleView.setText(missionDetail.MissionTitle);
        nickNameView.setText(missionDetail.MissionerName);
        if (missionDetail.MissionerGender == SnowType.GenderType.Male) {
            genderView.setBackgroundResource(R.drawable.gender_male_shape);
            genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
        } else {
            genderView.setBackgroundResource(R.drawable.gender_female_shape);
            genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
        }
        missionContentView.addContent(FaceConversionUtil.getInstace().getExpressionString(
                this, missionDetail.Content));
        for (String text : missionDetail.Supplements) {
            missionContentView.addContent(FaceConversionUtil.getInstace().getExpressionString(
                    this, String.format(getString(R.string.append), text)));
        }
        // VoteObject is the gender that vote() compares with the user's. Male or Female shows the
        // matching badge and makes the row visible; any other value leaves vote_object as it
        // already was.
        switch (missionDetail.VoteObject) {
            case SnowType.GenderType.Male:
                voteObjectIcon.setBackgroundResource(R.drawable.gender_male_shape);
                voteObjectIcon.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
                voteObjectText.setText(R.string.vote_object_male);
                voteObjectLayout.setVisibility(View.VISIBLE);
                break;
            case SnowType.GenderType.Female:
                voteObjectIcon.setBackgroundResource(R.drawable.gender_female_shape);
                voteObjectIcon.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
                voteObjectText.setText(R.string.vote_object_female);
                voteObjectLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Same RewardType and category mapping as initHeaderData, except that Reward goes into
        // String.format and concatenation as is, without the int cast.
        switch (missionDetail.RewardType) {
            case 0:
                switch (missionDetail.Category) {
                    case SnowType.MissionCategory.Market:
                        rewardHintView.setText(getString(R.string.market_mianyi));
                        break;
                    case SnowType.MissionCategory.Activity:
                        rewardHintView.setText(getString(R.string.free));
                        break;
                    case SnowType.MissionCategory.Job:
                        rewardHintView.setText(getString(R.string.job_mianyi));
                        break;
                    default:
                        rewardHintView.setText(getString(R.string.xiexie));
                        break;
                }
                rewardIconView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconRewardThankyou.ordinal()]);
                rewardIconView.setBackgroundResource(R.drawable.blue_shape);
                break;
            case 1:
                switch (missionDetail.Category) {
                    case SnowType.MissionCategory.Market:
                        rewardHintView.setText(String.format(getString(R.string.market_money),
                                missionDetail.Reward));
                        break;
                    case SnowType.MissionCategory.Activity:
                        rewardHintView.setText(String.format(getString(R.string.activity_money),
                                missionDetail.Reward));
                        break;
                    case SnowType.MissionCategory.Job:
                        rewardHintView.setText(String.format(getString(R.string.job_money),
                                missionDetail.Reward));
                        break;
                    default:
                        rewardHintView.setText(getString(R.string.choujin)
                                + missionDetail.Reward
                                + getString(R.string.yuan));
                        break;
                }
                rewardIconView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconRewardMoney.ordinal()]);
                rewardIconView.setBackgroundResource(R.drawable.yellow_shape);
                break;
            case 2:
                rewardHintView.setText(getString(R.string.qingchifan));
                rewardIconView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFood.ordinal()]);
                rewardIconView.setBackgroundResource(R.drawable.green_shape);
                break;
            default:
                break;
        }
        locationHintView.setText(SnowDatabase.QuerySchoolNameWithBranch(missionDetail.SchoolID));
        lasttimeHintView.setText(SnowUtil.formatExpireTime(missionDetail.ExpireTime));

        // MissioneeCount fills the weitongxuewancheng format; zero hides both the completers row
        // and its grid.
        if (missionDetail.MissioneeCount > 0) {
            successfulListView.setVisibility(View.VISIBLE);
            successfulGridView.setVisibility(View.VISIBLE);
            successfulListHintView.setText(String.format(
                    getString(R.string.weitongxuewancheng), missionDetail.MissioneeCount));
        } else {
            successfulListView.setVisibility(View.GONE);
            successfulGridView.setVisibility(View.GONE);
        }
        if (missionDetail.MissionCommentCount > 0) {
            commentCountView.setSnowLineText(missionDetail.MissionCommentCount
                    + getString(R.string.tiaopinglun));
        } else {
            commentCountView.setSnowLineText(getString(R.string.no_comment));
        }
        createTimeView.setSnowLineText(SnowUtil.formatChatDate((long) missionDetail.CreateTime));
        // Ends the refresh state started by onRefresh; the first load and other reloads pass
        // through here too.
        contentView.stopRefresh();
        // With images, an existing adapter is only notified, and otherwise a TopicImageAdapter is
        // created on the list; with none, the grid is hidden.
        if (missionDetail.Images.size() != 0) {
            imageViews.setVisibility(View.VISIBLE);
            if (imageViews.getAdapter() != null) {
                ((BaseAdapter) imageViews.getAdapter()).notifyDataSetChanged();
            } else {
                imageViews.setAdapter(new TopicImageAdapter(this, missionDetail.Images));
            }
        } else {
            imageViews.setVisibility(View.GONE);
        }
        // Close and Finished get a stamp image; every other status, Underway included, hides it.
        switch (missionDetail.Status) {
            case SnowType.MissionStatus.Close:
                statusView.setImageResource(R.drawable.missionstatus_close);
                statusView.setVisibility(View.VISIBLE);
                break;
            case SnowType.MissionStatus.Finished:
                statusView.setImageResource(R.drawable.missionstatus_finish);
                statusView.setVisibility(View.VISIBLE);
                break;
            default:
                statusView.setVisibility(View.GONE);
                break;
        }
        // Same voter-strip and all_voter rule as in initHeaderData, now applied to the loaded
        // counts.
        if (missionDetail.MissionVoteCount > 0) {
            voteListView.setVisibility(View.VISIBLE);
            voteListHintView.setText(missionDetail.MissionVoteCount
                    + getString(R.string.weitongxuebaoming));
            voteGridView.setVisibility(View.VISIBLE);
            if (missionDetail.MissionVoteCount > getResources().getInteger(
                    R.integer.vote_vice_item_num)
                    && missionDetail.MissionerID == SnowUser.getInstance().getUserID()) {
                findViewById(R.id.all_voter).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.all_voter).setVisibility(View.GONE);
            }
        } else {
            voteListView.setVisibility(View.GONE);
            voteGridView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts on VoteStatus. A cancelled vote only gets an info dialog. No vote yet sends vote=1 at
     * once. An existing vote opens the confirmation, whose positive button sends vote=0 in
     * onPositiveButtonClick. It needs missionDetail loaded, since the button can be pressed at any
     * time.
     */
    @SuppressLint("HandlerLeak")
    private void vote() {
        // When VoteObject is nonzero and differs from the user's gender, the not_vote tip is
        // shown; the method does not return here, so the status branches below still run.
        if (missionDetail.VoteObject != 0) {
            if (SnowUser.getInstance().getGender() != missionDetail.VoteObject) {
                SnowUtil.showTips(this, R.string.not_vote);
            }
        }
        try {
            if (missionDetail.VoteStatus == SnowType.MissionVoteStatus.Cancel) {
                dialog.setTitle(getString(R.string.dialog_title));
                dialog.setContent(getString(R.string.vote_canceled_hint));
                dialog.setStyle(IOS7Dialog.STYLE_PROMOT);
                dialog.setPositiveButtonText(getString(R.string.i_know));
                dialog.show();
            } else {
                JSONObject jsonObject = new JSONObject();
                if (missionDetail.VoteStatus == SnowType.MissionVoteStatus.UnVote) {
                    jsonObject.put("missionID", missionDetail.MissionID).put("vote", 1);

                    SnowNet.postHttp("missionservice.svc/voteMission", jsonObject,
                            new Handler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 200) {
                                        // The status is checked again when the reply arrives, and
                                        // the count, the state and the new voter are applied only
                                        // while it is still UnVote; the grid, hint and visibility
                                        // below are refreshed either way.
                                        if (missionDetail.VoteStatus == SnowType.MissionVoteStatus.UnVote) {
                                            SnowUtil.showTips(MissionDetailActivity.this,
                                                    R.string.thanks_for_yoour_vote);
                                            missionDetail.MissionVoteCount++;
                                            missionDetail.VoteStatus = SnowType.MissionVoteStatus.Voted;
                                            voteView.setSnowLineText(getString(R.string.vote_cancel));
                                            JSONObject jsonObject = (JSONObject) msg.obj;
                                            try {
                                                // The reply carries the new voter's id, icon and
                                                // gender. The vote is inserted at index 0 so it
                                                // leads the grid. A missing field skips the insert,
                                                // but the count and status were already changed
                                                // above.
                                                int voterID = jsonObject.getInt("VoterID");
                                                String voterIcon = jsonObject
                                                        .getString("VoterIcon");
                                                int voterGender = jsonObject.getInt("VoterGender");
                                                missionDetail.MissionVotes
                                                        .add(0, new MissionVote(
                                                                voterID, voterIcon, voterGender));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The grid is notified, and the hint and visibility are
                                        // recomputed from the updated count with the same
                                        // all_voter rule as bindHeadData.
                                        voteGridViewAdapter.notifyDataSetChanged();
                                        voteListHintView.setText(missionDetail.MissionVoteCount
                                                + getString(R.string.weitongxuebaoming));
                                        if (missionDetail.MissionVoteCount > 0) {
                                            voteListView.setVisibility(View.VISIBLE);
                                            voteGridView.setVisibility(View.VISIBLE);
                                            if (missionDetail.MissionVoteCount > getResources()
                                                    .getInteger(
                                                            R.integer.vote_vice_item_num)
                                                    && missionDetail.MissionerID == SnowUser
                                                    .getInstance().getUserID()) {
                                                findViewById(R.id.all_voter).setVisibility(
                                                        View.VISIBLE);
                                            } else {
                                                findViewById(R.id.all_voter).setVisibility(
                                                        View.GONE);
                                            }
                                        } else {
                                            voteListView.setVisibility(View.GONE);
                                            voteGridView.setVisibility(View.GONE);
                                        }
                                    }

                                }
                            }, false, true);
                } else {
                    // The cancel body built here is not sent. The cancel request is built again
                    // and posted in onPositiveButtonClick, after the user confirms in the dialog
                    // shown below.
                    jsonObject.put("missionID", missionDetail.MissionID).put("vote", 0);
                    dialog.setTitle(getString(R.string.vote_cancel_title));
                    dialog.setContent(getString(R.string.vote_cancel_hint));
                    dialog.setStyle(IOS7Dialog.STYLE_SELECT);
                    dialog.setNegativeButtonText(getString(R.string.close__));
                    dialog.setPositiveButtonText(getString(R.string.ok));
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bottom-bar comment entry; it becomes a reply when a reply target was set and not yet
     * cleared.
     */
    private void comment() {
        startCommentaryActivity(MISSIOM_COMMENT_REQUEST_CODE);
    }

    /**
     * Opens MissionCommentActivity with a 140-character limit and one image. replyToCommentID
     * stays null for a comment on the mission; with replyComment set, it carries that comment's
     * id. The caller's request code is passed through, though onActivityResult treats every code
     * the same.
     */
    public void startCommentaryActivity(int requestCode) {
        String replyToCommentID = null;
        String title = getString(R.string.post_comment);
        String hint = getString(R.string.post_comment_hint);
        int imageNum = 1;
        if (replyComment != null)
            replyToCommentID = replyComment.CommentID;
        Intent intent = new Intent(this, MissionCommentActivity.class)
                .putExtra("title", title)
                .putExtra("hint", hint)
                .putExtra("maxLength", 140)
                .putExtra("imageNum", imageNum)
                .putExtra(MISSION_ID, missionID)
                .putExtra("replyToCommentID", replyToCommentID);
        // The hint extra is written a second time after the intent is built, and putExtra replaces
        // the earlier value under the same key, giving the reply hint.
        if (replyComment != null) {
            hint = getString(R.string.post_comment_comment_hint);
            intent.putExtra("hint", hint);
        }
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
    }

    /**
     * Reports the comment stored by setReplyComment. Both that call and a completed detail load
     * must come first, because report is only created in initMenu.
     */
    public void report() {
        report.report(Report.ReportType.TYPE_REPORT_MISSION_COMMENT, replyComment.CommentID);
    }

    @Override
    @SuppressLint("HandlerLeak")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return, cancelled results and any request code included, reloads the full detail.
        // The reply target is then cleared so the next bar comment goes to the mission.
        loadHeadDataFormServer();
        replyComment = null;
    }

    /**
     * Closes the mission through closeMission without the finish screen; menu item 1 uses this
     * only when there are no votes. A 200 reply reloads, so the status stamp, vote button and menu
     * reflect the change.
     */
    @SuppressLint("HandlerLeak")
    private void finishMission() {
        try {
            SnowNet.postHttp("/missionservice.svc/closeMission", new JSONObject()
                    .put("missionID", missionID), new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 200) {
                        loadHeadDataFormServer();
                    }
                }
            }, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRightViewClicked(View view) {
        // menu is null before the first detail load, so the right title button does nothing until
        // then.
        if (menu != null)
            menu.show();
    }

    /**
     * Resolves missionID: the string extra wins, and otherwise the MissionItem's id is used. With
     * no Intent, or with neither extra, it calls onBackViewClicked; onCreate still runs its
     * remaining steps after that call.
     */
    private void checkIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            onBackViewClicked(null);
        } else {
            missionID = intent.getStringExtra("missionID");
            missionItem = (MissionItem) intent.getSerializableExtra(MISSION_ITEM);
            if (missionID == null) {
                if (missionItem == null) {
                    onBackViewClicked(null);
                } else {
                    missionID = missionItem.MissionID;
                }
            }
        }
    }

    /**
     * The poster's icon and name open the profile; the two bar items comment or vote.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(headIconView) || v.equals(nickNameView)) {
            toUserDetail();
        } else if (v.equals(commentView)) {
            comment();
        } else if (v.equals(voteView)) {
            vote();
        }
    }

    private void toUserDetail() {
        // The loaded detail's poster id is preferred over the Intent's summary.
        if (missionDetail != null) {
            startActivity(new Intent(this, UserDetailActivity.class).putExtra("userID",
                    missionDetail.MissionerID));
        } else if (missionItem != null) {
            // Before the detail loads, missionItem is used instead; opened with an ID alone, the
            // screen has no poster to open yet.
            startActivity(new Intent(this, UserDetailActivity.class).putExtra("userID",
                    missionItem.MissionerID));
        }

    }

    /**
     * Pull-to-refresh reloads everything; bindHeadData then ends the refresh state.
     */
    @Override
    public void onRefresh() {
        loadHeadDataFormServer();
    }

    /**
     * Requests the comments after the last loaded one. The path is the MissionID, a dash, then
     * that comment's Serial; e.g. mission "m7" with a last Serial of 30 gives
     * getMissionCommentList/m7-30. It needs missionDetail loaded and at least one comment;
     * otherwise the lookup throws, and the catch only prints it.
     */
    @Override
    @SuppressLint("HandlerLeak")
    public void onLoadMore() {
        try {
            SnowNet.getHttp("missionservice.svc/getMissionCommentList/"
                    + missionDetail.MissionID
                    + "-"
                    + missionDetail.MissionComments.get(
                            missionDetail.MissionComments.size() - 1).Serial, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 200) {
                        Log.i("MissionDetail", "msg.obj: " + msg.obj);
                        List<MissionComment> comments = SimpleJsonUtil.jsonArrayToList(
                                (JSONArray) msg.obj, MissionComment.class);
                        // A page shorter than ten marks the end, matching the under-ten check made
                        // when the detail loads.
                        if (comments.size() < 10) {
                            contentView.setNoMore();
                        }
                        // New comments are appended to missionDetail.MissionComments, and the
                        // adapter was built from this same missionDetail, so a notify is enough to
                        // show them.
                        missionDetail.MissionComments.addAll(comments);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // The load-more state ends only on a 200 reply.
                        contentView.stopLoadMore();
                    }
                }
            }, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the two bar items a pressed look on ACTION_DOWN and restores it on ACTION_UP.
     * Returning false leaves the event unconsumed, so the click listener still fires and runs the
     * comment or vote action.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.equals(commentView) || v.equals(voteView)) {
                SnowLine line = (SnowLine) v;
                line.setBackgroundColor(getResources().getColor(R.color.background_color));
                line.setSnowLineTextColor(getResources().getColor(R.color.gray_color));
                line.setSnowLineIconColor(getResources().getColor(R.color.gray_color));
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.equals(commentView) || v.equals(voteView)) {
                SnowLine line = (SnowLine) v;
                line.setBackgroundColor(getResources().getColor(R.color.transparent));
                line.setSnowLineTextColor(getResources().getColor(R.color.drak_gray_color));
                line.setSnowLineIconColor(getResources().getColor(R.color.drak_gray_color));
            }
        }
        return false;
    }

    /**
     * Stores the comment used by startCommentaryActivity and report; onActivityResult resets it to
     * null.
     */
    public void setReplyComment(MissionComment replyComment) {
        this.replyComment = replyComment;
    }

    /**
     * Declining the cancel confirmation sends nothing, so the vote stands.
     */
    @Override
    public void onNegativeButtonClick() {
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onPositiveButtonClick() {
        // The dialog is shared: only the cancel confirmation, shown for a standing vote (status
        // 1), sends the cancel; the info dialog of a cancelled vote only closes.
        if (missionDetail.VoteStatus != SnowType.MissionVoteStatus.Voted) {
            return;
        }
        try {
            // Sends vote=0. On a 200 reply the count drops by one, the status becomes Cancel, the
            // button text changes, and entries with this user's VoterID are removed from
            // MissionVotes.
            SnowNet.postHttp("missionservice.svc/voteMission",
                    new JSONObject().put("missionID", missionDetail.MissionID)
                            .put("vote", 0),
                    new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 200) {
                                SnowUtil.showTips(MissionDetailActivity.this,
                                        R.string.cancel_vote_success);
                                missionDetail.MissionVoteCount--;
                                missionDetail.VoteStatus = SnowType.MissionVoteStatus.Cancel;
                                voteView.setSnowLineText(getString(R.string.vote_canceled));
                                MissionVote vote;
                                for (int i = 0; i < missionDetail.MissionVotes.size(); i++) {
                                    vote = missionDetail.MissionVotes.get(i);
                                    if (vote.VoterID == SnowUser.getInstance().getUserID()) {
                                        missionDetail.MissionVotes.remove(vote);
                                    }
                                }
                            }
                            // Grid, hint and visibility are refreshed after any reply code,
                            // outside the 200 check. Unlike the vote path, this does not recompute
                            // the all_voter link.
                            voteGridViewAdapter.notifyDataSetChanged();
                            voteListHintView.setText(missionDetail.MissionVoteCount
                                    + getString(R.string.weitongxuebaoming));
                            if (missionDetail.MissionVoteCount > 0) {
                                voteListView.setVisibility(View.VISIBLE);
                                voteGridView.setVisibility(View.VISIBLE);
                            } else {
                                voteListView.setVisibility(View.GONE);
                                voteGridView.setVisibility(View.GONE);
                            }
                        }
                    }, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling the dialog needs no action; the vote state is unchanged.
     */
    @Override
    public void onCancelable() {
    }

    /**
     * Opens the full voter list for this mission, the same screen as menu item 3.
     */
    public void showAllVotes(View v) {
        startActivity(new Intent(this, MissionVoteListActivity.class).putExtra(MISSION_ID,
                missionID));
    }

}
