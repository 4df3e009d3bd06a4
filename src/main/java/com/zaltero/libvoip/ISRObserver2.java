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
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISRObserver2 asInterface(IBinder obj) {
            return obj == null ? null : (ISRObserver2) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onSessionUpdate(SessionInfo info) throws RemoteException;

    void onSessionStats(SessionInfo info, Contact newContact, Contact oldContact) throws RemoteException;

    void setVolume(int vol) throws RemoteException;

    void pause() throws RemoteException;

    void onInfo(Contact info) throws RemoteException;

    void onSession(SessionInfo info) throws RemoteException;

    void onSessionEnd(SessionInfo info) throws RemoteException;

    void onSessionMessage(SessionInfo info, String message) throws RemoteException;

    void removeInfo(Contact info) throws RemoteException;

    void setMode(int mode) throws RemoteException;

    void setFlag(String key, boolean flag) throws RemoteException;

    void start() throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void addInfo(Contact info) throws RemoteException;

    void updateInfo(Contact info) throws RemoteException;

    void setName(String name) throws RemoteException;

    void stop() throws RemoteException;
}
