/*
 * Shows a paged list of one user's missions of one type, with a header line of counts. On the
 * viewer's own underway missions it also shows buttons to see votes or to close the mission. Data
 * comes from getDataFormServer, driven by the list's refresh and load-more callbacks: serial 0
 * replaces the list, and any other serial appends the page after that mission. The inner adapter
 * reads the shared missionList and binds each row through a cached holder; its close button opens
 * either a confirmation menu or a finish screen. Confirming the menu posts the close request and,
 * on success, marks the mission closed in place and redraws the list.
 */
package com.alrelio.wemission.mission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.mission.detail.MissionDetailActivity;
import com.alrelio.wemission.mission.mymission.FinishMissionActivity;
import com.alrelio.wemission.mission.vote.MissionVoteListActivity;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowIconView;
import com.alrelio.wemission.view.SnowLine;
import com.alrelio.wemission.view.WeMissionListView;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MissionView extends LinearLayout implements XListView.IXListViewListener, AdapterView.OnItemClickListener,
		IOS7Menu.OnMenuItemClickListener {

	/**
	 * Shared by the loader, which fills it, and the adapter, which reads MyMissions directly, so
	 * MyMissions must exist before any list callback fires.
	 */
	private MissionList missionList;
	/**
	 * type picks the header string and goes into the request path. userID is whose missions are
	 * shown; it is compared with the signed-in user to pick the endpoint and to decide whether the
	 * row controls appear.
	 */
	private int type, userID;
	private Context context;
	private WeMissionListView contentView;
	private MissionListAdapter adapter;
	private TextView headView;
	private IOS7Menu closeMissionMenu;
	/**
	 * The mission waiting for confirmation in closeMissionMenu; the adapter's close button sets
	 * it, and onMenuItemClick reads and clears it.
	 */
	private Mission closeMission;

	/**
	 * Fields are stored before init() because init() reads context; type and userID stay fixed for
	 * the life of the view.
	 */
	public MissionView(Context context, int type, int userID) {
		super(context);
		this.context = context;
		this.type = type;
		this.userID = userID;
		init();
	}

	public MissionView(Context context, AttributeSet attrs, int type, int userID) {
		super(context, attrs);
		this.context = context;
		this.type = type;
		this.userID = userID;
		init();
	}

	@SuppressLint("InflateParams")
	private void init() {
		setBackgroundColor(getResources().getColor(R.color.background_color));
		addView(LayoutInflater.from(context).inflate(R.layout.mission_view, null));
		contentView = (WeMissionListView) findViewById(R.id.content);

		headView = new TextView(context);
		headView.setTextColor(context.getResources().getColor(R.color.gray_color));
		// setTextSize takes scaled pixels, so the pixel dimension is divided by scaledDensity; for
		// example, 28 px at a scaledDensity of 2 gives 14.
		headView.setTextSize(context.getResources().getDimension(R.dimen.k_sub_text_font) / context.getResources().getDisplayMetrics().scaledDensity);
		headView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		int padding = context.getResources().getDimensionPixelSize(R.dimen.k_padding);
		headView.setPadding(padding, padding, padding, padding);
		headView.setClickable(true);
		contentView.addHeaderView(headView);
		// The list starts empty rather than null, so the adapter can report zero rows before the
		// first load.
		missionList = new MissionList();
		missionList.MyMissions = new ArrayList<Mission>();
		adapter = new MissionListAdapter();
		contentView.setAdapter(adapter);
		contentView.setXListViewListener(this);
		contentView.setOnItemClickListener(this);

		closeMissionMenu = new IOS7Menu(context);
		closeMissionMenu.setTitle(context.getString(R.string.close_mission_menu_title));
		// The id 1 of this single item is never checked later; any menu item click counts as
		// confirmation.
		closeMissionMenu.addMenuItem(new IOS7Menu.MenuItem(1, context.getString(R.string.ok)));
		closeMissionMenu.setOnMenuItemClickListener(this);
	}

	/**
	 * 获取数据
	 * 
	 * @param serial
	 */
	@SuppressLint("HandlerLeak")
	public void getDataFormServer(final int serial) {
		contentView.setStatusLoading();
		String relativeURI;
		// The signed-in user's own list uses a shorter path. For type 2 and serial 0 it is
		// getMyMissionList/2-0, while user 7's list is getUserMissionList/7-2-0.
		if (userID == SnowUser.getInstance().getUserID())
			relativeURI = "missionservice.svc/getMyMissionList/" + type + "-" + serial;
		else
			relativeURI = "missionservice.svc/getUserMissionList/" + userID + "-" + type + "-" + serial;
		try {
			// new Handler() binds to the calling thread's looper, so this must be called from a
			// thread that has one, normally the UI thread. The reply is then handled on that
			// thread, where views may be touched.
			SnowNet.getHttp(relativeURI, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Both loading indicators stop whatever the outcome, so neither a refresh nor
					// a load-more keeps spinning after a failure.
					contentView.stopRefresh();
					contentView.stopLoadMore();

					// Any code other than 200 only switches the list to its reload state and keeps
					// the current rows.
					if (msg.what == 200) {
						// Serial 0 is a fresh load: old rows are cleared and the total Count is
						// taken. Later pages keep the first Count and only update PendingCount.
						if (serial == 0)
							missionList.MyMissions.clear();
						JSONObject jsonObject = (JSONObject) msg.obj;
						Log.i("MissionView", msg.obj + "");

						if (serial == 0)
							missionList.Count = jsonObject.optInt("Count");
						missionList.PendingCount = jsonObject.optInt("PendingCount");
						JSONArray arr = jsonObject.optJSONArray("MyMissions");
						missionList.MyMissions.addAll(SimpleJsonUtil.jsonArrayToList(arr, Mission.class));

						// A page with fewer than 10 missions is taken as the last. An empty page
						// also shows the no-data state, even when it came from load-more.
						if (arr.length() < 10)
							contentView.setNoMore();
						if (arr.length() == 0)
							contentView.setStatusNoData();
						// Only the publish header uses PendingCount; a type outside these four
						// cases leaves the header text unchanged.
						switch (type) {
						case SnowType.MissionType.VOTE:
							headView.setText(String.format(context.getString(R.string.vote_mission_head),
									missionList.Count));
							break;
						case SnowType.MissionType.PUBLICSH:
							headView.setText(String.format(context.getString(R.string.post_mission_head),
									missionList.Count, missionList.PendingCount));
							break;
						case SnowType.MissionType.GET:
							headView.setText(String.format(context.getString(R.string.get_mission_head),
									missionList.Count));
							break;
						case SnowType.MissionType.ALL:
							headView.setText(String.format(context.getString(R.string.all_mission_head),
									missionList.Count));
							break;
						}
						contentView.notifyDataSetChanged();
					} else {
						contentView.setStatusReload();
					}
				}

			}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		getDataFormServer(0);
	}

	@Override
	public void onLoadMore() {
		// The last row's Serial is the cursor for the next page; rows ending at Serial 57 request
		// serial 57. With no rows there is nothing to continue from, so a full reload with serial
		// 0 runs instead.
		if (missionList.MyMissions.size() != 0) {
			int serial = missionList.MyMissions.get(missionList.MyMissions.size() - 1).Serial;
			getDataFormServer(serial);
		} else
			onRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions here count two rows ahead of the first mission, so position 2 opens MyMissions
		// index 0.
		context.startActivity(new Intent(context, MissionDetailActivity.class).putExtra("missionID",
				missionList.MyMissions.get(position - 2).MissionID));
	}

	/**
	 * 自定义任务列表适配器
	 * 
	 */
	private class MissionListAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			return missionList.MyMissions.size();
		}

		@Override
		public Object getItem(int position) {
			return missionList.MyMissions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches one row's child views so recycled rows skip findViewById; each inflated row has
		 * exactly one Tag, stored as its view tag.
		 */
		private class Tag {
			public ImageView iconView;
			public TextView titleView, timeView, nameView, showVotesView;
			public SnowIconView genderView;
			public View controlView;
			public SnowLine closeMissionView;
			public TextView statusView;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated and given a Tag and click listeners; recycled rows reuse
			// both and are fully rebound below.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.mission_view_item, null);
				Tag tag = findViews(convertView);
				convertView.setTag(tag);
			}
			bindData(convertView, missionList.MyMissions.get(position));
			return convertView;
		}

		/**
		 * 绑定数据到视图上
		 * 
		 * @param convertView
		 * @param mission
		 */
		private void bindData(View convertView, Mission mission) {
			Tag tag = (Tag) convertView.getTag();
			SnowMediaUtil.loadIcon(mission.MissionerIcon, 1,
					mission.MissionerGender, tag.iconView, false);
			tag.titleView.setText(mission.MissionTitle);
			tag.timeView.setText(SnowUtil.formatDate(mission.CreateTime));
			tag.nameView.setText(mission.MissionerName);
			// Any gender other than Male gets the female background and icon.
			if (mission.MissionerGender == SnowType.GenderType.Male) {
				tag.genderView.setBackgroundResource(R.drawable.gender_male_shape);
				tag.genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
			} else {
				tag.genderView.setBackgroundResource(R.drawable.gender_female_shape);
				tag.genderView.setIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
			}

			// Underway clears the label so that a recycled row does not show an old status.
			switch (mission.Status) {

			case SnowType.MissionStatus.Underway:
				tag.statusView.setText("");
				break;

			case SnowType.MissionStatus.Close:
				tag.statusView.setText(R.string.closed);
				break;

			case SnowType.MissionStatus.Finished:
				tag.statusView.setText(R.string.finished);
				break;
			}

			// Controls appear only on the signed-in user's own underway mission, and only in that
			// user's own list. The last test hides them when the list belongs to someone else.
			if (mission.MissionerID == SnowUser.getInstance().getUserID()
					&& mission.Status == SnowType.MissionStatus.Underway && mission.MissionerID == userID) {
				tag.controlView.setVisibility(View.VISIBLE);
				// With no votes, the votes button is greyed and not clickable, and the second
				// button offers closing with a cross mark. With votes, it offers success with a
				// check mark, which onClick answers with the finish screen.
				if (mission.MissionVoteCount == 0) {
					tag.showVotesView.setClickable(false);
					tag.showVotesView.setTextColor(context.getResources().getColor(R.color.light_line_color));
					tag.showVotesView.setBackgroundResource(R.color.background_color);
					tag.showVotesView.setText(R.string.no_vote);
					tag.closeMissionView.setSnowLineText(context.getString(R.string.close_mission));
					tag.closeMissionView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconCrossmark
							.ordinal()]);
					tag.closeMissionView.setSnowLineIconColor(context.getResources().getColor(R.color.light_gray_color));
				} else {
					tag.showVotesView.setClickable(true);
					tag.showVotesView.setTextColor(context.getResources().getColor(R.color.drak_gray_color));
					tag.showVotesView.setText(R.string.show_votes);
					tag.showVotesView.setBackgroundResource(R.drawable.mission_button_selector);
					tag.closeMissionView.setSnowLineText(context.getString(R.string.success_mission));
					tag.closeMissionView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconCheckmark
							.ordinal()]);
					tag.closeMissionView.setSnowLineIconColor(context.getResources().getColor(R.color.greenBg_color));
				}
				// Both buttons carry their mission, so the shared onClick knows which row was
				// tapped even after the row is recycled.
				tag.showVotesView.setTag(mission);
				tag.closeMissionView.setTag(mission);
			} else {
				tag.controlView.setVisibility(View.GONE);
			}
		}

		/**
		 * 找到视图中的控件
		 * 
		 * @param convertView
		 * @return
		 */
		private Tag findViews(View convertView) {
			Tag tag = new Tag();
			tag.iconView = (ImageView) convertView.findViewById(R.id.icon);
			tag.titleView = (TextView) convertView.findViewById(R.id.title);
			tag.timeView = (TextView) convertView.findViewById(R.id.time);
			tag.nameView = (TextView) convertView.findViewById(R.id.name);
			tag.genderView = (SnowIconView) convertView.findViewById(R.id.gender);
			tag.controlView = convertView.findViewById(R.id.control_bar);
			tag.showVotesView = (TextView) convertView.findViewById(R.id.show_votes);
			tag.closeMissionView = (SnowLine) convertView.findViewById(R.id.close_mission);
			tag.statusView = (TextView) convertView.findViewById(R.id.status);
			// The adapter itself listens on both buttons. Setting the listeners once per inflated
			// row is enough because the mission travels in the view tag, not in the listener.
			tag.showVotesView.setOnClickListener(this);
			tag.closeMissionView.setOnClickListener(this);
			return tag;
		}

		@SuppressLint("HandlerLeak")
		@Override
		public void onClick(View v) {
			final Mission mission = (Mission) v.getTag();
			// The votes button is told apart by being a TextView; any other view arriving here is
			// taken as the close button.
			if (v instanceof TextView) {
				context.startActivity(new Intent(context, MissionVoteListActivity.class).putExtra("missionID",
						mission.MissionID));
			} else {
				// A mission with no votes can only be closed, and only after confirmation; one
				// with votes goes to the finish screen instead.
				if (mission.MissionVoteCount == 0) {
					closeMission = mission;
					closeMissionMenu.show();
				} else {
					context.startActivity(new Intent(context, FinishMissionActivity.class).putExtra("missionId",
							mission.MissionID));
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
		// Kept for the reply, as closeMission may name another mission by the time it comes.
		final Mission mission = closeMission;
		// The body holds only the mission id. On 200 the local copy is marked Close, so bindData
		// hides its controls on the redraw without reloading the list.
		try {
			SnowNet.postHttp("missionservice.svc/closeMission",
					new JSONObject().put("missionID", mission.MissionID), new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 200) {
								mission.Status = SnowType.MissionStatus.Close;
								contentView.notifyDataSetChanged();
								// Clears the pending mission only if no other close was requested
								// in the meantime; a newer one is left for its own confirmation.
								if (closeMission == mission)
									closeMission = null;
							}
						}
					}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
