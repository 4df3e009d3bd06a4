/*
 * Holds one server channel by its fixed id, with a name and a permission value that change over
 * time and the live list of users in it; it crosses process boundaries as a Parcelable.
 */
package com.zaltero.libvoip.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel (group) on the voice server, with its users and the local user's permissions in it.
 */
public class Contact implements Parcelable {

    private int channelId;
    private String name;
    private int permissions;
    private List<SessionInfo> users = new ArrayList<SessionInfo>();

    public Contact(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns the list itself, not a copy: PeerRegistry adds and removes users through it, so
     * callers share every later change.
     */
    public List<SessionInfo> getUsers() {
        return users;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order createFromParcel reads them; changing one side alone
        // misreads everything after the change.
        out.writeInt(channelId);
        out.writeString(name);
        out.writeInt(permissions);
        out.writeTypedList(users);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            Contact contact = new Contact(in.readInt());
            contact.name = in.readString();
            contact.permissions = in.readInt();
            // Fills the users list the field initializer already created, using SessionInfo's own
            // parcel layout.
            in.readTypedList(contact.users, SessionInfo.CREATOR);
            return contact;
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
