/*
 * Makes a set of SnowCheckBox views behave like radio buttons: each added box gets the shared
 * click listener, which checks the clicked box and unchecks every other box.
 */
package com.alrelio.wemission.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SnowCheckBoxGroup {

	private List<SnowCheckBox> childs;

	public SnowCheckBoxGroup() {
		childs = new ArrayList<SnowCheckBox>();
	}

	public void addToGroup(SnowCheckBox checkBox) {
		childs.add(checkBox);
		// Replaces the box's own click listener, so group clicks go through this listener instead.
		checkBox.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			for (SnowCheckBox snowCheckBox : childs) {
				// Matching uses SnowCheckBox.equals, so any box with the same id as the clicked
				// one is also checked.
				if (snowCheckBox.equals(v)) {
					snowCheckBox.setChecked(true);
					continue;
				}
				snowCheckBox.setChecked(false);
			}
		}
	};

}
