package com.alrelio.wemission.message.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alrelio.wemission.R;

import java.util.List;

/**
 * Grid adapter for one page of the emoji pager: faces, the delete key and empty fillers.
 */
public class FaceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ChatEmoji> data;

	public FaceAdapter(Context context, List<ChatEmoji> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// An inflated cell is reused for later positions, so every branch below must set the
			// image.
			convertView = inflater.inflate(R.layout.item_face, parent, false);
		}
		ImageView faceView = (ImageView) convertView.findViewById(R.id.item_iv_face);
		int id = data.get(position).getId();
		// A filler (id 0) shows nothing; the delete key and the faces show their drawable.
		if (id == 0) {
			// A recycled cell may still show a face, so a filler must clear it explicitly.
			faceView.setImageDrawable(null);
		} else {
			// Ids are drawable resource ids; the delete key's icon is one of them.
			faceView.setImageResource(id);
		}
		return convertView;
	}
}
