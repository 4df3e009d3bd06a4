/*
 * Acts as an ISRObserver2 itself and relays each callback it receives to the observers registered
 * on a RemoteCallbackList. Callers add and remove observers with addListener and removeListener,
 * and shutdown ends the list. Each relaying method opens a broadcast, calls the same method with
 * the same arguments on every registered observer from the last index to the first, and closes the
 * broadcast in finally.
 */
package com.zaltero.libvoip.speech;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.zaltero.libvoip.ISRObserver2;

/**
 * Manges a list of listeners and broadcasting events to them.
 */
public class CallbackBroadcaster extends ISRObserver2.Stub {

    /**
     * RemoteCallbackList keys entries by the observer's binder, so registering the same observer
     * twice keeps one entry, and an observer whose process dies is dropped from the list without a
     * call to removeListener.
     */
    private final RemoteCallbackList<ISRObserver2> listeners =
            new RemoteCallbackList<ISRObserver2>();

    /**
     * After shutdown the list refuses registration, so a listener added then gets no events.
     */
    public void addListener(ISRObserver2 listener) {
        listeners.register(listener);
    }

    @Override
    public void onUserUpdated(com.zaltero.libvoip.model.SessionInfo info)
            throws RemoteException {
        // beginBroadcast takes a snapshot, so listeners added or removed during the loop don't
        // affect this round. Every beginBroadcast must be matched by finishBroadcast before the
        // next broadcast on this list starts, so it runs in finally, also when a listener throws.
        final int N = listeners.beginBroadcast();
        try {
            // Counting down from N-1 to 0 visits each observer in the snapshot once. A
            // RemoteException from one observer leaves the loop, so the observers still to come in
            // this round, those with lower indices, don't get the call, and the exception reaches
            // this method's caller.
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onUserUpdated(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onUserMoved(com.zaltero.libvoip.model.SessionInfo info,
                               com.zaltero.libvoip.model.Contact newContact,
                               com.zaltero.libvoip.model.Contact oldContact) throws RemoteException {
        // Both contacts are passed on in the order received, the new one first and then the old
        // one.
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onUserMoved(info,newContact,oldContact);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onAudioEvent(int level) throws RemoteException {
        // level is passed on unchanged; this method adds no filtering or rate limit, so every
        // audio event reaches every observer.
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onAudioEvent(level);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onConnecting() throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onConnecting();
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onChannelPermissions(com.zaltero.libvoip.model.Contact info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onChannelPermissions(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onUserConnected(com.zaltero.libvoip.model.SessionInfo info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onUserConnected(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onUserTalkEnded(com.zaltero.libvoip.model.SessionInfo info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onUserTalkEnded(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onUserRemoved(com.zaltero.libvoip.model.SessionInfo info, String message) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onUserRemoved(info, message);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onChannelRemoved(com.zaltero.libvoip.model.Contact info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onChannelRemoved(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onRouteChanged(int route) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onRouteChanged(route);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onStatus(String text, boolean reconnecting) throws RemoteException {
        // text and reconnecting reach each observer as received; N is 0 when no observer is
        // registered, and the loop then does nothing.
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onStatus(text, reconnecting);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onConnected() throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onConnected();
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onTalkStateChanged(boolean talking) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onTalkStateChanged(talking);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onChannelAdded(com.zaltero.libvoip.model.Contact info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onChannelAdded(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onChannelUpdated(com.zaltero.libvoip.model.Contact info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onChannelUpdated(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onNotice(String text) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onNotice(text);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    /**
     * Like the other relays, it sends nothing once shutdown has run, because the killed list holds
     * no observers.
     */
    @Override
    public void onDisconnected() throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onDisconnected();
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    /**
     * Removing an observer that is not registered does nothing; matching is by the observer's
     * binder, as with addListener.
     */
    public void removeListener(ISRObserver2 listener) {
        listeners.unregister(listener);
    }

    /**
     * kill unregisters every observer and makes later addListener calls fail, so the broadcaster
     * can't be reused after this.
     */
    public void shutdown() {
        listeners.kill();
    }
}
