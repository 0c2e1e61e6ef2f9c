/*
 * Grid adapter for the avatars of users who liked a post. It reads a list it shares with its
 * caller, so the caller refills that list and calls notifyDataSetChanged. It shows at most maxNum
 * square icons, and tapping one opens UserDetailActivity for that user.
 */
package com.alrelio.wemission.dynamic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.DynamicLike;

import java.util.List;

public class DynamicLikeAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<DynamicLike> datas;
    private LayoutInflater inflater;
    private int size;
    private int maxNum;

    public DynamicLikeAdapter(Context context, List<DynamicLike> datas) {
        this.context = context;
        this.datas = datas;
        size = this.context.getResources().getDimensionPixelSize(R.dimen.dynamic_like_icon_size);
        // The cap is the vote_vice_item_num integer minus 2; for example, a value of 8 shows at
        // most 6 avatars.
        maxNum = context.getResources().getInteger(R.integer.vote_vice_item_num) - 2;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Because of the cap, positions past maxNum never reach getView, whatever the list holds.
        return datas.size() > maxNum ? maxNum : datas.size();
    }

    @Override
    public Object getItem(int position) {
        // This adapter's own code never looks items up by position; each like travels on its
        // icon's tag instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.missionvote_gridviewi_tem, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            // The row view's tag holds its ImageView, while the ImageView's own tag holds the
            // DynamicLike. These are two separate tags.
            convertView.setTag(convertView.findViewById(R.id.head));
        }
        ImageView headIconView = (ImageView) convertView.getTag();
        // The listener and tag are set on every bind, because a recycled view still carries the
        // like from its previous position.
        headIconView.setOnClickListener(this);
        headIconView.setTag(datas.get(position));
        SnowMediaUtil.loadIcon(datas.get(position).Icon,
                               2,
                               datas.get(position).Gender,
                               headIconView,
                               false);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Reads the like that getView stored on the tapped icon.
        DynamicLike dynamicLike = (DynamicLike) v.getTag();
        context.startActivity(new Intent(context, UserDetailActivity.class).putExtra("userID", dynamicLike.UserID));
    }
}
