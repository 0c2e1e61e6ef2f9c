/*
 * Shows one user's missions on swipeable pages under a tab indicator. The user id comes from the
 * intent. When it equals the current SnowUser's id the screen gets four pages, including received
 * missions; any other user gets three. Page titles come from a string array that matches the page
 * set. Each page is a prebuilt MissionView that the adapter only attaches and detaches, and the
 * page named by the intent's currentItem opens first.
 */
package com.alrelio.wemission.mission;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.ViewpagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class MissionActivity extends BaseActivity {

    public static final String USER_ID = "userID";
    public static final String CURRENT_ITEM = "currentItem";
    private ViewPager viewPager;
    private String[] pagerTitles;
    public List<MissionView> missionViews;

    /**
     * Page indices, also passed to each MissionView as its type; page 0 passes
     * SnowType.MissionType.ALL instead of ITEM_ALL_MISSION.
     */
    public static final int ITEM_ALL_MISSION = 0;
    public static final int ITEM_GET_MISSION = 3;
    public static final int ITEM_PUBLISH_MISSION = 2;
    public static final int ITEM_VOTE_MISSION = 1;

    private int userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIntent();
        // checkIntent must run first so userID is set before it is compared with the current
        // SnowUser's id.
        if (userID == SnowUser.getInstance().getUserID()) {
            setTitle(R.string.my_task);
        } else {
            setTitle(R.string.it_task);
        }
        setRightViewVisible(false);
        setContentView(R.layout.activity_my_mission);
        init();
    }

    private ViewpagerIndicator indicator;

    private void init() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        if (userID == SnowUser.getInstance().getUserID()) {
            // The title array's length sets the page count through getCount, so it must match the
            // number of views added below, three or four, or get(position) goes out of range.
            pagerTitles = getResources().getStringArray(R.array.pager_title);
        } else {
            pagerTitles = getResources().getStringArray(R.array.pager_title2);
        }
        missionViews = new ArrayList<MissionView>();
        missionViews.add(new MissionView(this, SnowType.MissionType.ALL, userID));//全部
        missionViews.add(new MissionView(this, ITEM_VOTE_MISSION, userID));//赞过
        missionViews.add(new MissionView(this, ITEM_PUBLISH_MISSION, userID));//发出
        if (userID == SnowUser.getInstance().getUserID()) {
            missionViews.add(new MissionView(this, ITEM_GET_MISSION, userID));//接受
        }
        viewPager.setAdapter(new ViewPagerAdapter());

        indicator = (ViewpagerIndicator) findViewById(R.id.indicator);

        indicator.setViewPager(viewPager);

        // Without the extra, the first page opens.
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_ITEM, 0));
        // Staying on the first page selects no page, so that page is loaded here.
        if (viewPager.getCurrentItem() == 0)
            missionViews.get(0).getDataFormServer(0);
    }

    private void checkIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            // A missing intent or a userID of 0 triggers the back action, but onCreate still goes
            // on to build the pages afterwards.
            onBackViewClicked(null);
        } else {
            userID = intent.getIntExtra(USER_ID, 0);
            if (userID == 0) {
                onBackViewClicked(null);
            }
        }
    }

    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pagerTitles.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page objects are the views themselves, so comparing references is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the same MissionView comes back when the page is
            // instantiated again, so its loaded data is kept.
            container.removeView(missionViews.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pagerTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(missionViews.get(position));
            return missionViews.get(position);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("onResume", "onResume");
    }

}
