package com.zaltero.libvoip.speech;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.zaltero.libvoip.ISRObserver2;

/**
 * Manges a list of listeners and broadcasting events to them.
 */
public class CallbackBroadcaster extends ISRObserver2.Stub {

    /**
     * RemoteCallbackList drops listeners whose process has died, so dead clients need no manual
     * removal.
     */
    private final RemoteCallbackList<ISRObserver2> listeners =
            new RemoteCallbackList<ISRObserver2>();

    public void addListener(ISRObserver2 listener) {
        listeners.register(listener);
    }

    @Override
    public void onSessionUpdate(com.zaltero.libvoip.model.SessionInfo info)
            throws RemoteException {
        // beginBroadcast takes a snapshot, so listeners added or removed during the loop don't
        // affect this round. Every beginBroadcast must be matched by finishBroadcast before the
        // next broadcast on this list starts, so it runs in finally, also when a listener throws.
        final int N = listeners.beginBroadcast();
        // Every listener in the snapshot gets the call, from last to first. The methods below
        // repeat this same pattern for each observer event.
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onSessionUpdate(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onSessionStats(com.zaltero.libvoip.model.SessionInfo info,
                               com.zaltero.libvoip.model.Contact newContact,
                               com.zaltero.libvoip.model.Contact oldContact) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onSessionStats(info,newContact,oldContact);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void setVolume(int vol) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).setVolume(vol);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void pause() throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).pause();
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onInfo(com.zaltero.libvoip.model.Contact info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onInfo(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onSession(com.zaltero.libvoip.model.SessionInfo info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onSession(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onSessionEnd(com.zaltero.libvoip.model.SessionInfo info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onSessionEnd(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void onSessionMessage(com.zaltero.libvoip.model.SessionInfo info, String message) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).onSessionMessage(info, message);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void removeInfo(com.zaltero.libvoip.model.Contact info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).removeInfo(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void setMode(int mode) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).setMode(mode);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void setFlag(String key, boolean flag) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).setFlag(key, flag);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void start() throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).start();
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void setEnabled(boolean enabled) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).setEnabled(enabled);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void addInfo(com.zaltero.libvoip.model.Contact info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).addInfo(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void updateInfo(com.zaltero.libvoip.model.Contact info) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).updateInfo(info);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void setName(String name) throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).setName(name);
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    @Override
    public void stop() throws RemoteException {
        final int N = listeners.beginBroadcast();
        try {
            for (int i=N-1; i>=0; i--) {
                listeners.getBroadcastItem(i).stop();
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    /**
     * Takes effect for the next broadcast. A broadcast already running keeps its snapshot.
     */
    public void removeListener(ISRObserver2 listener) {
        listeners.unregister(listener);
    }

    /**
     * After kill all listeners are unregistered, and later addListener calls no longer register
     * anything.
     */
    public void shutdown() {
        listeners.kill();
    }
}
