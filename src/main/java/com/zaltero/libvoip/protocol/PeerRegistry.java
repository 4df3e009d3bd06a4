package com.zaltero.libvoip.protocol;

import android.content.Context;

import com.zaltero.libvoip.model.Contact;
import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.libvoip.speech.CallbackBroadcaster;
import com.zaltero.libvoip.speech.MessageListener;
import com.zaltero.libvoip.speech.NoOpListener;

import java.util.ArrayList;
import java.util.List;

// SHELL: compile-only; the protocol issue fills it.
public class PeerRegistry extends NoOpListener {

    public interface StatusListener {
        void handleCallSignal(SessionInfo remoteUser, String content);

        void handlePeerMessage(SessionInfo remoteUser, String content);

        void logWarning(String text);
    }

    public PeerRegistry(Context context, StatusListener listener, CallbackBroadcaster callback,
                        MessageListener messages, List<Integer> allowedGroups, List<Integer> blockedGroups) {
    }

    public SessionInfo getPeer(int session) {
        return null;
    }

    public int getCount() {
        return 0;
    }

    public List<Contact> getContacts() {
        return new ArrayList<Contact>();
    }

    public Contact getContact(int id) {
        return null;
    }
}
