/*
 * Draws a row of clickable page titles above a sliding underline for a ViewPager and keeps both in
 * step with the pager. setViewPager must run once the pager has an adapter: it builds one title
 * per page, sizes the underline to an equal share of the screen width and registers this view as
 * the pager's page listener. A tap on a title asks the pager for that page. The pager's
 * page-selected callback then slides the underline from the previous page's slot to the new one,
 * recolours the titles and asks the hosting screen to load that page's data. prevPoisition is the
 * state that links one page change to the next.
 */
package com.alrelio.wemission.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.mission.MissionActivity;

import java.util.ArrayList;
import java.util.List;

public class ViewpagerIndicator extends LinearLayout implements View.OnClickListener, OnPageChangeListener {

    /**
     * Every title shares these params: zero width with weight 1 splits the title row equally among
     * the pages.
     */
    private static final LayoutParams PARAMS = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
    /**
     * tabView holds the underline drawable and is the view that slides, tabLayout is the row it
     * slides in, and titleLayout holds the title texts.
     */
    private LinearLayout tabView, titleLayout, tabLayout;
    private List<TextView> titleViews;
    private ViewPager viewPager;
    /**
     * This is the width of the whole display in pixels, not of this view, and both the underline
     * width and its offsets are computed from it.
     */
    private int screenWidth;
    private Context context;
    private int textColor; // 没选中时,文字的颜色
    private int textSelectedColor; // 选中时,文字的颜色
    private float textSize;
    /**
     * It starts at 0, so the first animation always slides from the first slot.
     */
    private int prevPoisition; // 前一个页面的位置

    public ViewpagerIndicator(Context context) {
        this(context, null);
    }

    public ViewpagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        textColor = context.getResources().getColor(R.color.gray_color);
        textSelectedColor = context.getResources().getColor(R.color.blueBg_color);
        // getDimension returns pixels, and dividing by scaledDensity turns that back into sp, the
        // unit setTextSize(float) expects later in setViewPager.
        textSize = context.getResources().getDimension(R.dimen.k_text_font)
                / context.getResources().getDisplayMetrics().scaledDensity;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        titleViews = new ArrayList<>();
        // Children stack top to bottom in the order they are added below: titles, then the
        // underline row, then a thin divider line.
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.light_background_color);

        titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.k_padding);
        titleLayout.setPadding(0, padding, 0, padding);
        addView(titleLayout);

        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        tabLayout.setGravity(Gravity.CENTER_VERTICAL);
        tabLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tabView = new LinearLayout(context);

        TextView tabLine = new TextView(context);
        tabLine.setBackgroundResource(R.drawable.view_pager_tab);
        // The underline fills tabView, whose size is set later by setViewPager, and tabView's
        // horizontal padding insets the drawn line within its slot.
        tabLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int linePadding = context.getResources().getDimensionPixelSize(R.dimen.k_cell_padding);
        tabView.setPadding(linePadding, 0, linePadding, 0);
        tabView.addView(tabLine);
        tabLayout.addView(tabView);
        addView(tabLayout);

        TextView lineView = new TextView(context);
        lineView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.k_line_height)));
        lineView.setBackgroundColor(context.getResources().getColor(R.color.light_line_color));
        addView(lineView);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        PagerAdapter adapter = viewPager.getAdapter();
        titleViews.clear();
        // The adapter must already be on the pager. Each title is tagged with its page index so
        // that onClick can map a tap back to a page.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView textView = new TextView(context);
            textView.setText(adapter.getPageTitle(i));
            textView.setLayoutParams(PARAMS);
            textView.setGravity(Gravity.CENTER);
            // Only the page that is current at this moment starts highlighted; later changes are
            // handled in onPageSelected.
            if (i == viewPager.getCurrentItem())
                textView.setTextColor(textSelectedColor);
            else
                textView.setTextColor(textColor);
            textView.setTextSize(textSize);
            textView.setTag(i);
            textView.setClickable(true);
            textView.setOnClickListener(this);
            titleLayout.addView(textView);
            titleViews.add(textView);
        }

        // The underline width is the screen width divided by the page count, so 1080 px over 3
        // pages gives 360 px, and the adapter must report at least one page.
        tabView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / adapter.getCount(), context.getResources().getDimensionPixelSize(R.dimen.k_icon_padding)));
        // setOnPageChangeListener holds a single listener, so this replaces any listener already
        // set on the pager.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tag is the page index set in setViewPager. Colours and the underline are updated
        // later in onPageSelected, not here.
        int item = (Integer) v.getTag();
        viewPager.setCurrentItem(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Fill-after keeps the underline at its end position, because the animation moves only its
        // drawing and not its layout.
        AnimationSet animation = new AnimationSet(true);
        animation.setFillAfter(true);
        // These are absolute x offsets from the underline's laid-out position at the left edge.
        // With 3 pages on a 1080 px screen, going from page 0 to page 2 slides from 0 to 720 px,
        // and integer division drops any remainder per slot.
        TranslateAnimation trans = new TranslateAnimation(Animation.ABSOLUTE,
                (screenWidth / titleViews.size()) * prevPoisition, Animation.ABSOLUTE,
                (screenWidth / titleViews.size()) * position, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        animation.addAnimation(trans);
        animation.setDuration(200);
        tabView.startAnimation(animation);
        // The position is saved after the animation is built, so the next change starts from this
        // page's slot.
        prevPoisition = position;
        for (int i = 0; i < titleViews.size(); i++) {
            if (i == position)
                titleViews.get(i).setTextColor(textSelectedColor);
            else
                titleViews.get(i).setTextColor(textColor);
        }

        // The view's context must be a MissionActivity whose missionViews has an entry for each
        // page, and the selected page's entry is asked to fetch data with argument 0.
        MissionActivity activity = (MissionActivity) context;
        activity.missionViews.get(position).getDataFormServer(0);
    }
}
