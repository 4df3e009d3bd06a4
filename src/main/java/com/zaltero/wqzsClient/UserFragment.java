/*
 * Shows the members of one group in a list and hands list taps and the back icon to the hosting
 * activity, which must implement OnFragmentInteractionListener (checked in onAttach). onCreate
 * asks that activity to fill the members, and the activity then keeps the list current through
 * addUser and delUser. Speaker names come through addSpeaker, delSpeaker and clearSpeaker, and the
 * title through setGroupName. mUsers is the list given to UserAdapter, and each change to it calls
 * notifyDataSetChanged when the adapter exists. Setters store their values in fields, so they also
 * work before onCreateView has built the header views.
 */
package com.zaltero.wqzsClient;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.wqzsClient.dummy.WqzsClientUser;
import com.zaltero.wqzsClient.user.UserAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserFragment extends Fragment implements AdapterView.OnItemClickListener  {

	public static final String UF_ARG_GROUP_ID = "UserFragmentGroupId";
	public static final String UF_ARG_GROUP_NAME = "UserFragmentGroupName";

	/**
	 * Names of the people speaking now, kept free of duplicates so clearSpeaker can remove each
	 * one from the speaker view.
	 */
	private List<String> mSpeakers;
	/**
	 * List behind UserAdapter; names stay unique because addUser skips any name already present.
	 */
	private ArrayList<WqzsClientUser.UserItem> mUsers;
	private OnFragmentInteractionListener mListener;
	private AbsListView mListView;
	private UserAdapter mAdapter;
	private int mGroupId;
	private String mGroupName;

	activeGroupView mHeaderView;
	
	ImageView mBackToPttFragmentView;
	
	IncomingSpeakerInfoView mSpeakerV;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public UserFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
		mSpeakers = new ArrayList<String>();
		mUsers = new ArrayList<WqzsClientUser.UserItem>();
		if (mUsers != null) {
			// The framework calls onAttach before onCreate, so mListener is already set here. Any
			// addUser call made during this callback only appends to mUsers, because mAdapter is
			// still null until the next line.
			mListener.onNeedFillGroupMembers();
		}
		// Built after the fill request, over the same mUsers list.
		mAdapter = new UserAdapter(getActivity(), android.R. layout.simple_list_item_1, android.R.id.text1, mUsers); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_list, container, false);

		mHeaderView = (activeGroupView) view.findViewById(R.id.groupHeaderView);
		if (mHeaderView != null) {
			// Applies a name that setGroupName stored before this view existed.
			mHeaderView.setGroupName(mGroupName);
		}
		mSpeakerV = (IncomingSpeakerInfoView) view.findViewById(R.id.groupHeaderSpeakerInfoView);
		
		mBackToPttFragmentView =(ImageView) view.findViewById(R.id.backToPttFragment);
		if (mBackToPttFragmentView != null) {
			mBackToPttFragmentView
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onBackToPttFragmentIconClicked(); 
				}
			});
		}

		// Set the adapter
		mListView = (AbsListView) view.findViewById(R.id.userlistView);
		mListView.setAdapter(mAdapter);

		// Set OnItemClickListener so we can be notified on item clicks
		mListView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// mListener is cleared in onDetach, so taps arriving after detach are ignored.
		if (null != mListener) {
			// Notify the activity that a user has been selected to call.
			mListener.onCallUser(mUsers.get(position).toUser());
		}
	}

	public void setEmptyText(CharSequence emptyText) {
		View emptyView = mListView.getEmptyView();

		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(emptyText);
		}
	}

	/**
	 * Matches by name only, so two sessions with the same name count as the same user.
	 */
	private boolean isUserExist(SessionInfo u) {
		boolean ret = false;
		if (mUsers != null) {
			for (WqzsClientUser.UserItem user : mUsers) {
				if (user.getName().equals(u.getName())) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public void addUser(SessionInfo user) {
		Log.d("wqzsClient", "User : UserFragment addUser " + (user != null ? user.getName() : null));
		// Rejects a null user, a null name or a name already listed, so no duplicate enters
		// mUsers.
		if (mUsers != null && user != null && user.getName() != null && !isUserExist(user)) {
			mUsers.add(new WqzsClientUser.UserItem(user));
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public void delUser(SessionInfo user) {
		if (user != null && user.getName() != null){
			WqzsClientUser.UserItem toBeDeleted = null;
			// The loop has no break, so the last match is removed; since addUser keeps names
			// unique, at most one entry matches.
			for (WqzsClientUser.UserItem u : mUsers) {
				if (u.getName().equals(user.getName())) {
					toBeDeleted = u;
				}
			}
			if (toBeDeleted != null) {
				mUsers.remove(toBeDeleted);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void addSpeaker(String n) {
		if (n != null) {
			// The speaker view is told even when the name was already listed.
			if (!mSpeakers.contains(n))
				mSpeakers.add(n);
			if (mSpeakerV != null) {
				mSpeakerV.addSpeaker(n);
			}
		}
	}
	
	public void delSpeaker(String n) {
		if (n != null) {
			mSpeakers.remove(n);
			if (mSpeakerV != null) {
				mSpeakerV.deleteSpeaker(n);
			}
		}
	}
	
	public void clearSpeaker() {
		if (mSpeakerV != null) {
			// Removes each tracked name from the speaker view before the list is emptied, keeping
			// the view and the list in step.
			for (String s : mSpeakers) {
				mSpeakerV.deleteSpeaker(s);
			}
		}
		mSpeakers.clear();
	}
	
	public void setGroupName(String name) {
		// The name is kept even when there is no header view yet, so onCreateView can apply it
		// later.
		if (name != null) {
			mGroupName = name;
			if (mHeaderView != null) {
				mHeaderView.setGroupName(mGroupName);
			}
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onCallUser(SessionInfo user);

		public void onNeedFillGroupMembers();
		
		public void onBackToPttFragmentIconClicked();
	}
}
