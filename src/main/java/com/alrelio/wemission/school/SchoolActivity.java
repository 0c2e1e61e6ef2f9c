/*
 * Lets the user pick a school and returns its ID to the caller as the "schoolID" result extra.
 * With an empty query the list shows nearby schools, found by a location lookup followed by an
 * HTTP request. Typing switches the list to matches from the local database. Both paths refill the
 * shared datas list and notify SchoolAdapter, which reads that list on every call. The disable
 * flag stops a late nearby-school response from overwriting search results.
 */
package com.alrelio.wemission.school;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowLocation;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.protocol.school.School;
import com.alrelio.wemission.view.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolActivity extends BaseActivity implements TextWatcher{
	private EditText schoolName;
	private ListView schoolList;
	private SchoolAdapter adapter;
	private ArrayList<School> datas;
	private InputMethodManager imm;
	/**
	 * Set when the user searches and cleared by getNearSchool; while it is set, nearby-school
	 * responses are ignored.
	 */
	private boolean disable;
	private TextView tipsView;
	/**
	 * Preselected school from the launching intent; 0 means none.
	 */
	private int schoolID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school);
		setTitle(R.string.select_xuexiao);
		setRightViewVisible(false);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		schoolName = (EditText)findViewById(R.id.schoolName);
		schoolList = (ListView)findViewById(R.id.schoolList);
		tipsView = (TextView)findViewById(R.id.tips);
		
		schoolName.addTextChangedListener(this);
		
		datas = new ArrayList<School>();
		adapter = new SchoolAdapter();
		schoolList.setAdapter(adapter);
		
		schoolID = getIntent().getIntExtra("schoolID", 0);
		
		// With a preselected school, the query box is filled with its name, and setText also fires
		// onTextChanged, which fills the list from the database.
		if(schoolID != 0){
			String schoolTemp = SnowDatabase.QuerySchoolNameWithBranch(schoolID);
			datas = SnowDatabase.querySchool(schoolTemp);
			schoolName.setText(schoolTemp);
			// Puts the cursor after the prefilled name.
			schoolName.setSelection(schoolTemp.length());
		}else{
			getNearSchool();
		}
		
		findViewById(R.id.delete_icon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with an empty string, which starts a
				// nearby-school lookup while the list stays empty.
				schoolName.setText("");
				datas.clear();
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void afterTextChanged(Editable s) {
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * Empty text brings back nearby schools; any other text is matched against the local school
	 * table.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(s.length() == 0){
			getNearSchool();
			tipsView.setText(R.string.near_school_title);
		}else{
			tipsView.setText(R.string.search_results);
			// Raised before the query so that a nearby-school response still in flight is dropped.
			disable = true;
			ArrayList<School> temp = SnowDatabase.querySchool(s.toString());
			// Clear-and-addAll keeps the same list object that the adapter reads.
			datas.clear();
			datas.addAll(temp);
			adapter.notifyDataSetChanged();
		}
	}
	@SuppressLint("HandlerLeak") 
	private void getNearSchool(){
		// Two asynchronous steps: a location fix first, then a POST with its coordinates, whose
		// reply arrives on the inner handler.
		SnowLocation.getLocation(this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					JSONObject data = new JSONObject();
					if(msg.what == SnowLocation.SUCCESSFUL_POSITIONING){
						BDLocation location = (BDLocation)msg.obj;
						if(location.getLatitude() != SnowType.InvalidPosition.Longitude && 
								location.getLatitude() != SnowType.InvalidPosition.Latitude){
							data.put("longitude", location.getLongitude());
							data.put("latitude", location.getLatitude());
							SnowNet.postHttp("/resourceservice.svc/getNearSchool", data, new Handler(){
								@Override
								public void handleMessage(Message msg) {
									// Only a 200 response is used, and only if no search has
									// started since the request.
									if(msg.what == 200 && !disable){
										JSONArray results = (JSONArray)msg.obj;
										ArrayList<School> temp = (ArrayList) SimpleJsonUtil.jsonArrayToList(results, School.class);
										datas.clear();
										datas.addAll(temp);
										adapter.notifyDataSetChanged();
									}
								}
							}, false, false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch(Exception e){}
			}
		});
		// Runs as soon as the location request is issued, not when it completes, so a later
		// keystroke can still set the flag again.
		disable = false;
	}
	
	@Override
	protected void onBackViewClicked(View view) {
		// Hides the soft keyboard before leaving.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		super.onBackViewClicked(view);
	}

	class SchoolAdapter extends BaseAdapter implements View.OnClickListener{
		private LayoutInflater inflater;
		
		public SchoolAdapter(){
			inflater = LayoutInflater.from(SchoolActivity.this);
		}
		public int getCount() {
			return datas.size();
		}

		public Object getItem(int position) {
			return datas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams") 
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then reused, so the click listener is attached only at
			// inflation.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.school_item, null);
				convertView.setOnClickListener(this);
			}
			TextView schoolName = (TextView)convertView.findViewById(R.id.school_item_name);
			School schoolNow = datas.get(position);
			// An empty branch shows only the school name; otherwise the row reads "Name(Branch)".
			if("".equals(schoolNow.BranchSchool)){
				schoolName.setText(schoolNow.SchoolName);
			}else{
				schoolName.setText(schoolNow.SchoolName+"("+schoolNow.BranchSchool+")");
			}
			// The position tag lets the shared onClick find which row was tapped.
			convertView.setTag(position);
			return convertView;
		}

		public void onClick(View v) {
			int position = (Integer)v.getTag();
			School select = datas.get(position);
			// Returns the tapped school's ID and closes through the back path, which also hides
			// the keyboard.
			setResult(RESULT_OK, new Intent().putExtra("schoolID", select.SchoolID));
			onBackViewClicked(v);
		}
	}
}
