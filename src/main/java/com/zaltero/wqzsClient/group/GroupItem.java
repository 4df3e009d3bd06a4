package com.zaltero.wqzsClient.group;

/**
 * Holds a group's id, name, permission value and active flag, with no setters. toString appends a
 * fixed suffix to the name only for the active group.
 */
public class GroupItem {
	private int mId;

	private String mName;

	private int mPermission;
	
	private boolean mIsActive;

	public GroupItem(int id, String name,int permission, boolean isActive) {
		this.mId = id;
		this.mName = name;
		this.mPermission = permission;
		this.mIsActive = isActive;
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public int getPermission() {
		return mPermission;
	}

	@Override
	public String toString() {
		return mIsActive ? (mName + " － 当前群组") : mName;
	}

}
