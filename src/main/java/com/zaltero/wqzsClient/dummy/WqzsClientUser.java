/*
 * Keeps a shared, static collection of session users for display. addItem appends a UserItem to
 * mUsers and indexes it by session name in mUserMap. UserItem wraps a SessionInfo and builds its
 * display text from that session.
 */
package com.zaltero.wqzsClient.dummy;

import com.zaltero.libvoip.model.SessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Item( view data ) model
 */
public class WqzsClientUser {
	/**
	 * An array of items.
	 */
	public static List<UserItem> mUsers = new ArrayList<UserItem>();

	/**
	 * A map of items, by name.
	 */
	public static Map<String, UserItem> mUserMap = new HashMap<String, UserItem>();


	private static void addItem(UserItem item) {
		mUsers.add(item);
		// A second item with the same name replaces the first in the map, while the list keeps
		// both.
		mUserMap.put(item.mUser.getName(), item);
	}



	public static class UserItem {
        private SessionInfo mUser;

		public UserItem(SessionInfo user) {
			mUser = user;
		}

        public String getName() {
            return mUser.getName();

        }

		@Override
		public String toString() {
			// Display text prefers the comment, then the name, then a fixed placeholder when both
			// are null.
			if ( mUser.getComment() != null ) return mUser.getComment();
			if ( mUser.getName() != null ) return mUser.getName();
			return "empty name and comment";
		}

        public  SessionInfo toUser() {
            return this.mUser;
        }
	}
}
