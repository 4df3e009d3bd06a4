package com.zaltero.wqzsClient.user;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zaltero.wqzsClient.dummy.WqzsClientUser;

import java.util.List;

/**
 * Shows each member's toString() (comment or name) in the TextView with id textViewResourceId.
 */
public class UserAdapter extends ArrayAdapter<WqzsClientUser.UserItem> {
	public UserAdapter(Context context, int resource, int textViewResourceId,
			List<WqzsClientUser.UserItem> objects) {
		super(context, resource, textViewResourceId, objects);
	}
}
