/*
 * Holds one user session by its server-given id, with name, comment, the id of the channel it sits
 * in, mute and deafen flags and whether it is talking; it crosses process boundaries as a
 * Parcelable.
 */
package com.zaltero.libvoip.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user session on the voice server.
 */
public class SessionInfo implements Parcelable {

    public enum State {
        PASSIVE,
        TALKING
    }

    private int id;
    private String name;
    private String comment;
    /**
     * Stays 0 until a channel is set.
     */
    private int contactId;
    private boolean muted;
    private boolean deafened;
    private State state = State.PASSIVE;

    public SessionInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same id as getId; both name the server session.
     */
    public int getSessionId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * True only in the TALKING state; a new session starts PASSIVE.
     */
    public boolean isTalking() {
        return state == State.TALKING;
    }

    /**
     * A deafened user hears nothing of the channel.
     */
    public boolean isDeafened() {
        return deafened;
    }

    /**
     * A muted user can't be heard in the channel.
     */
    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setDeafened(boolean deafened) {
        this.deafened = deafened;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the order createFromParcel reads them; booleans go as 0 or 1 and the state as
        // its ordinal.
        out.writeInt(id);
        out.writeString(name);
        out.writeString(comment);
        out.writeInt(contactId);
        out.writeInt(muted ? 1 : 0);
        out.writeInt(deafened ? 1 : 0);
        out.writeInt(state.ordinal());
    }

    public static final Parcelable.Creator<SessionInfo> CREATOR = new Parcelable.Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            SessionInfo info = new SessionInfo(in.readInt());
            info.name = in.readString();
            info.comment = in.readString();
            info.contactId = in.readInt();
            // Any nonzero int reads as true.
            info.muted = in.readInt() != 0;
            info.deafened = in.readInt() != 0;
            // The ordinal indexes State.values(), so writer and reader must share the same enum
            // order; an ordinal outside it throws ArrayIndexOutOfBoundsException.
            info.state = State.values()[in.readInt()];
            return info;
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };
}
