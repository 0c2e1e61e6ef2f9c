/*
 * Supplies the rows of a mission news list. getView inflates a row only when none is recycled,
 * caches its four child views in a Tag and registers the adapter as its click listener. bindData
 * then fills those views from the item at that position. The Tag also keeps the item last bound,
 * so the shared onClick can open the detail screen of whichever mission the tapped row shows.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.protocol.MissionNews;
import com.alrelio.wemission.view.SnowLine;

import java.util.List;

/**
 * One instance is the click listener of every row, and it tells the rows apart only through each
 * row's Tag.
 */
public class MissionNewsAdapter extends BaseAdapter implements View.OnClickListener{
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * The caller's list is kept by reference, so getCount and getView always read its current
     * contents.
     */
    private List<MissionNews> datas;

    public MissionNewsAdapter(Activity activity, List<MissionNews> datas) {
	super();
	this.activity = activity;
	this.datas = datas;
	inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
	return datas.size();
    }

    @Override
    public Object getItem(int position) {
	return null;
    }

    @Override
    public long getItemId(int position) {
	return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
	// Only a newly inflated row gets a Tag and the listener here. A recycled row already carries
	// both, so bindData can cast its tag without checking.
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.mission_news_item, null);
	    convertView.setTag(new Tag(findViews(convertView), null));
	    convertView.setOnClickListener(this);
	}
	bindData(convertView, datas.get(position));
	return convertView;
    }

    private void bindData(View itemView, MissionNews missionNews) {
	Tag tag = (Tag) itemView.getTag();
	View[] views = tag.views;
	TextView title = (TextView)views[0];
	title.setText(missionNews.MissionTitle);

	TextView content = (TextView)views[1];
	// The text depends on how many names there are. None gives empty text, one gives that name,
	// and more give the first name plus "...". For example, ["A","B"] fills the first format slot
	// with "A..." and the second with the formatted finish time.
	switch (missionNews.MissioneeName.size()) {
	case 0:
	    content.setText("");
	    break;
	case 1:
	    content.setText(String.format(activity.getString(R.string.mission_has_been_finished), missionNews.MissioneeName.get(0),SnowUtil.formatDate((long) missionNews.FinishedTime)));
	    break;
	default:
	    content.setText(String.format(activity.getString(R.string.mission_has_been_finished), missionNews.MissioneeName.get(0)+"...",SnowUtil.formatDate((long) missionNews.FinishedTime)));
	    break;
	}

	SnowLine line = (SnowLine)views[2];
	// The vote count is written in front of the string resource, so 5 gives "5" followed by that
	// text.
	line.setSnowLineText(missionNews.MissionVoteCount+activity.getString(R.string.weitongxuebaoming));

	line = (SnowLine)views[3];
	// The school name is looked up by id through SnowDatabase each time a row is bound.
	line.setSnowLineText(SnowDatabase.QuerySchoolName(missionNews.SchoolID));

	// A recycled row must point at the item it shows now, or a tap would open the mission it
	// showed before.
	tag.missionNews = missionNews;		
	itemView.setTag(tag);
    }

    private View[] findViews(View convertView) {
	TextView title = (TextView) convertView
		.findViewById(R.id.title);
	TextView content = (TextView) convertView
		.findViewById(R.id.content);
	SnowLine voterCount = (SnowLine) convertView
		.findViewById(R.id.voter_count);
	SnowLine school = (SnowLine) convertView
		.findViewById(R.id.school);

	// This order fixes the indices that bindData reads: 0 is the title, 1 the content, 2 the voter
	// count and 3 the school.
	View[] views = { title,content,voterCount,school};
	return views;
    }

    /**
     * Holds one row's cached child views and the mission currently bound to that row.
     */
    private class Tag {
	public View[] views;
	public MissionNews missionNews;

	public Tag(View[] views, MissionNews missionNews) {
	    super();
	    this.views = views;
	    this.missionNews = missionNews;
	}

    }

    @Override
    public void onClick(View view) {
	// The tag is always a Tag, because this listener is only set on row roots that received one in
	// getView.
	Tag tag = (Tag)view.getTag();
	// The detail screen gets the mission's id under the "missionID" extra.
	activity.startActivity(new Intent(activity,MissionDetailActivity.class).putExtra("missionID", tag.missionNews.MissionID));
	activity.overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);		
    }
}
