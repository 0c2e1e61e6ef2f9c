/*
 * Image grid adapter for posts, built on TopicImageAdapter. When given a grid, it makes every cell
 * a square of k_dynamic_image_size and widens the grid so all the images fit in a single row.
 */
package com.alrelio.wemission.dynamic;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.alrelio.wemission.R;
import com.alrelio.wemission.discover.TopicImageAdapter;

import java.util.List;

public class DynamicImageAdapter extends TopicImageAdapter {
    /**
     * Keeps whatever cell size TopicImageAdapter sets, and does not touch any grid width.
     */
    public DynamicImageAdapter(Context context, List<String> datas) {
        super(context, datas);
    }

    public DynamicImageAdapter(Context context, List<String> datas, GridView gridView) {
        super(context, datas, gridView);

        topicImageLayoutParams = new AbsListView.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.k_dynamic_image_size),
                                                              context.getResources().getDimensionPixelSize(R.dimen.k_dynamic_image_size));
        if (this.gridView != null && datas != null) {
            // The grid's parent must be a RelativeLayout; otherwise this cast throws
            // ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
            // Width is the count times (padding plus image size). For example, 3 images with an
            // 8px padding and a 100px size give 3 × 108 = 324px.
            params.width = datas.size() * (context.getResources().getDimensionPixelSize(R.dimen.k_padding) + context.getResources().getDimensionPixelSize(R.dimen.k_dynamic_image_size));
            this.gridView.setLayoutParams(params);
        }
    }
}
