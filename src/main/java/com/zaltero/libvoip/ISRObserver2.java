/*
 * Declares the callbacks through which a client hears about connecting, status, channels, users,
 * talk state, audio level and audio route. Stub is a Binder that registers itself under
 * DESCRIPTOR, so asInterface can return that same object when given its binder in the same
 * process.
 */
package com.zaltero.libvoip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.zaltero.libvoip.model.Contact;
import com.zaltero.libvoip.model.SessionInfo;

/**
 * Listener interface through which the service reports back to its clients.
 */
public interface ISRObserver2 extends IInterface {

    public static abstract class Stub extends Binder implements ISRObserver2 {
        private static final String DESCRIPTOR = "com.zaltero.libvoip.ISRObserver2";

        public Stub() {
            // attachInterface makes queryLocalInterface(DESCRIPTOR) on this binder return this
            // object, and asInterface relies on that.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It also returns null for any binder with no local
         * interface attached under DESCRIPTOR, such as a proxy to another process. Otherwise it
         * returns the attached object, cast.
         */
        public static ISRObserver2 asInterface(IBinder obj) {
            return obj == null ? null : (ISRObserver2) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onUserUpdated(SessionInfo info) throws RemoteException;

    /**
     * The new contact comes before the old one in the parameter list.
     */
    void onUserMoved(SessionInfo info, Contact newContact, Contact oldContact) throws RemoteException;

    void onAudioEvent(int level) throws RemoteException;

    void onConnecting() throws RemoteException;

    void onChannelPermissions(Contact info) throws RemoteException;

    void onUserConnected(SessionInfo info) throws RemoteException;

    void onUserTalkEnded(SessionInfo info) throws RemoteException;

    void onUserRemoved(SessionInfo info, String message) throws RemoteException;

    void onChannelRemoved(Contact info) throws RemoteException;

    void onRouteChanged(int route) throws RemoteException;

    /**
     * The reconnecting flag travels with the status text, so one call carries both.
     */
    void onStatus(String text, boolean reconnecting) throws RemoteException;

    void onConnected() throws RemoteException;

    void onTalkStateChanged(boolean talking) throws RemoteException;

    void onChannelAdded(Contact info) throws RemoteException;

    void onChannelUpdated(Contact info) throws RemoteException;

    void onNotice(String text) throws RemoteException;

    void onDisconnected() throws RemoteException;
}
