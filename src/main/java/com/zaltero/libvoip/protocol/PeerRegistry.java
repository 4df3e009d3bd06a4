/*
 * Keeps the server's channels and users up to date from channel, user, permission and sync
 * messages, and reports each change to the CallbackBroadcaster. Users are linked to channels both
 * ways: each SessionInfo stores its channel id and sits in that Contact's user list, and the user
 * handlers keep both in step when users join, move or leave. Text and permission-denied messages
 * go to the StatusListener, the MessageListener and the broadcaster's notices. A RemoteException
 * from the broadcaster is printed, and the update already made stays.
 */
package com.zaltero.libvoip.protocol;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.zaltero.libvoip.model.Contact;
import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.libvoip.model.SipAccount;
import com.zaltero.libvoip.proto.VoipProto;
import com.zaltero.libvoip.speech.CallbackBroadcaster;
import com.zaltero.libvoip.speech.MessageListener;
import com.zaltero.libvoip.speech.NoOpListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The channels (groups) and users of the voice server, kept from its control messages; each change is reported
 * to the observers.
 */
public class PeerRegistry extends NoOpListener {

    public interface StatusListener {
        /** A text message from another user. */
        void handleCallSignal(SessionInfo remoteUser, String content);

        /** A user left the server. */
        void handlePeerMessage(SessionInfo remoteUser, String content);

        void logWarning(String text);
    }

    private final StatusListener listener;
    private final CallbackBroadcaster callback;
    private final MessageListener messages;
    /**
     * Insertion order keeps getContacts in the order channels were first seen.
     */
    private final Map<Integer, Contact> contacts = new LinkedHashMap<Integer, Contact>();
    private final Map<Integer, SessionInfo> peers = new ConcurrentHashMap<Integer, SessionInfo>();
    /**
     * Our own session id, -1 until ServerSync gives it; getCount depends on it.
     */
    private int localSession = -1;

    public PeerRegistry(Context context, StatusListener listener, CallbackBroadcaster callback,
                        MessageListener messages, List<Integer> allowedGroups, List<Integer> blockedGroups) {
        this.listener = listener;
        this.callback = callback;
        this.messages = messages;
    }

    @Override
    public void onEvent(VoipProto.ChannelState event) {
        // A channel is created on its first ChannelState; later ones only update it, and the name
        // changes only when the message carries one.
        Contact contact = contacts.get(event.getChannelId());
        boolean added = contact == null;
        if (added) {
            contact = new Contact(event.getChannelId());
            contacts.put(contact.getChannelId(), contact);
        }
        if (event.hasName())
            contact.setName(event.getName());
        try {
            if (added)
                callback.onChannelAdded(contact);
            else
                callback.onChannelUpdated(contact);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(VoipProto.ChannelRemove event) {
        Contact contact = contacts.remove(event.getChannelId());
        // An unknown id is ignored, with no callback.
        if (contact == null)
            return;
        try {
            callback.onChannelRemoved(contact);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(VoipProto.UserState event) {
        SessionInfo user = peers.get(event.getUserId());
        Contact from = null, to = null;
        boolean added = user == null;
        if (added) {
            user = new SessionInfo(event.getUserId());
            peers.put(user.getId(), user);
            // The server leaves out the channel of a user in the root channel
            to = contacts.get(event.getVolume());
        } else if (event.hasVolume() && event.getVolume() != user.getContactId()) {
            // Moving: user 5 in channel 2 with volume 3 is taken out of channel 2's list here and
            // added to channel 3's below, then reported as onUserMoved(user, 3, 2). SessionInfo
            // does not override equals, so remove finds this exact object.
            from = contacts.get(user.getContactId());
            to = contacts.get(event.getVolume());
            if (from != null)
                from.getUsers().remove(user);
        }
        // If the target channel is unknown, the user keeps its old channel id and is not added to
        // any list.
        if (to != null) {
            user.setContactId(to.getChannelId());
            to.getUsers().add(user);
        }
        if (event.hasName())
            user.setName(event.getName());
        if (event.hasComment())
            user.setComment(event.getComment());
        if (event.hasMute())
            user.setMuted(event.getMute());
        if (event.hasDeaf())
            user.setDeafened(event.getDeaf());
        try {
            // A new user is always reported as connected, even when placed in a channel; a known
            // one is reported as moved only when it got a target channel.
            if (added)
                callback.onUserConnected(user);
            else if (to != null)
                callback.onUserMoved(user, to, from);
            else
                callback.onUserUpdated(user);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(VoipProto.UserRemove event) {
        // An unknown session is ignored; otherwise the user leaves its channel's list before the
        // broadcaster and then the StatusListener hear of it.
        SessionInfo user = peers.remove(event.getSession());
        if (user == null)
            return;
        Contact contact = contacts.get(user.getContactId());
        if (contact != null)
            contact.getUsers().remove(user);
        try {
            callback.onUserRemoved(user, event.getReason());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        listener.handlePeerMessage(user, event.getReason());
    }

    @Override
    public void onEvent(VoipProto.PermissionQuery event) {
        // A flush zeroes every channel's permissions without callbacks; only the channel named in
        // the query is then reported.
        if (event.getFlush())
            for (Contact contact : contacts.values())
                contact.setPermissions(0);
        setPermissions(event.getPermission(), event.getPermissions());
    }

    @Override
    public void onEvent(VoipProto.ServerSync event) {
        localSession = event.getSession();
        // The permissions in the root channel
        if (event.hasPermissions())
            setPermissions(0, (int) event.getPermissions());
    }

    private void setPermissions(int id, int permissions) {
        Contact contact = contacts.get(id);
        // Permissions for a channel not seen yet are dropped, not kept for later.
        if (contact == null)
            return;
        contact.setPermissions(permissions);
        try {
            callback.onChannelPermissions(contact);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(VoipProto.TextMessage event) {
        // A message whose actor is absent or not a known user is handled as coming from the
        // server.
        SessionInfo sender = event.hasActor() ? peers.get(event.getActor()) : null;
        if (sender != null) {
            listener.handleCallSignal(sender, event.getText());
            return;
        }
        // Sent by the server itself
        messages.onMessage(SipAccount.MessageLevel.INFO, event.getText());
        notice(event.getText());
    }

    @Override
    public void onEvent(VoipProto.PermissionDenied event) {
        // Without a reason, a fixed fallback text with the denied type number appended is used.
        String text = event.hasReason() ? event.getReason() : "没有权限 (" + event.getType() + ")";
        Log.w("ISRAndroidSDK", "Msg : permission denied - " + text);
        listener.logWarning(text);
        notice(text);
    }

    private void notice(String text) {
        try {
            callback.onNotice(text);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public SessionInfo getPeer(int session) {
        return peers.get(session);
    }

    /**
     * The number of users in our own channel.
     */
    public int getCount() {
        // 0 when our session or its channel is not known yet.
        SessionInfo local = peers.get(localSession);
        Contact contact = local == null ? null : contacts.get(local.getContactId());
        return contact == null ? 0 : contact.getUsers().size();
    }

    public List<Contact> getContacts() {
        // A new list each call, but the Contact objects are the live ones.
        return new ArrayList<Contact>(contacts.values());
    }

    public Contact getContact(int id) {
        return contacts.get(id);
    }
}
