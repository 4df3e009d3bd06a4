/*
 * List adapter for GroupItem objects; each row's text comes from GroupItem.toString, shown in the
 * given text view.
 */
package com.zaltero.wqzsClient.group;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class GroupAdapter extends ArrayAdapter<GroupItem> {
	public GroupAdapter(Context context, int resource, int textViewResourceId,
			List<GroupItem> objects) {
		super(context, resource, textViewResourceId, objects);
	}
}
