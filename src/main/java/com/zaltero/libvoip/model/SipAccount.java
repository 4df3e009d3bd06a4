/*
 * Holds a text message, either from an actor with the channels, trees and users it names, or a
 * leveled notice that has only text. It crosses process boundaries as a Parcelable.
 */
package com.zaltero.libvoip.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A text message: one sent or received between users and channels, or a notice of the library.
 */
public class SipAccount implements Parcelable {

    public enum MessageLevel {
        INFO,
        WARNING
    }

    private MessageLevel level;
    /**
     * Stays -1 when no actor is given, as in the notice constructor.
     */
    private int actor = -1;
    private String actorName;
    private List<Contact> channels = new ArrayList<Contact>();
    private List<Contact> trees = new ArrayList<Contact>();
    private List<SessionInfo> users = new ArrayList<SessionInfo>();
    private String message;

    public SipAccount(int actor, String actorName, List<Contact> channels, List<Contact> trees,
                      List<SessionInfo> users, String message) {
        // Messages built from an actor are always at INFO level.
        this.level = MessageLevel.INFO;
        this.actor = actor;
        this.actorName = actorName;
        // The given lists are kept as they are, so later changes by the caller show in this
        // message.
        this.channels = channels;
        this.trees = trees;
        this.users = users;
        this.message = message;
    }

    public SipAccount(MessageLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public MessageLevel getLevel() {
        return level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // level must not be null, or ordinal() throws; the fields go in the order createFromParcel
        // reads them.
        out.writeInt(level.ordinal());
        out.writeInt(actor);
        out.writeString(actorName);
        out.writeTypedList(channels);
        out.writeTypedList(trees);
        out.writeTypedList(users);
        out.writeString(message);
    }

    public static final Parcelable.Creator<SipAccount> CREATOR = new Parcelable.Creator<SipAccount>() {
        @Override
        public SipAccount createFromParcel(Parcel in) {
            // Starts from the notice constructor so the lists are the empty ones from the field
            // initializers, which readTypedList then fills; the message is read last.
            SipAccount account = new SipAccount(MessageLevel.values()[in.readInt()], null);
            account.actor = in.readInt();
            account.actorName = in.readString();
            in.readTypedList(account.channels, Contact.CREATOR);
            in.readTypedList(account.trees, Contact.CREATOR);
            in.readTypedList(account.users, SessionInfo.CREATOR);
            account.message = in.readString();
            return account;
        }

        @Override
        public SipAccount[] newArray(int size) {
            return new SipAccount[size];
        }
    };
}
