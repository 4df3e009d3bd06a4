/*
 * Defines the cross-process contract for a voice service and the Binder stub that serves it. A
 * caller sends a transaction code and a Parcel of arguments. onTransact checks the interface
 * descriptor, reads the arguments in a fixed order, calls the matching abstract method on the
 * concrete service and writes the outcome into the reply Parcel. The service side subclasses
 * ISRServiceStub and implements the methods declared below; the stub itself holds no state. Each
 * code is tied to one method, so the sending side must use the same codes and write each argument
 * in the order and encoding its case reads.
 */
package com.zaltero.libvoip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zaltero.libvoip.model.Contact;
import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.libvoip.model.SipAccount;

import java.util.List;

public interface ISRService extends IInterface {

    /**
     * Acts as both the Binder object and the local implementation, so calls in the same process
     * can reach the service directly while remote calls arrive through onTransact.
     */
    public static abstract class ISRServiceStub extends Binder implements ISRService {

        public ISRServiceStub() {
            // Registers this object under the descriptor string, so a Binder lookup with the same
            // descriptor in the same process returns this instance instead of a proxy. The string
            // must match the one each case enforces and the one written for INTERFACE_TRANSACTION.
            this.attachInterface(this, "com.zaltero.libvoip.IISRService");
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so no separate object is handed out.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flat)
                throws RemoteException {

            // Each handled case writes writeNoException before any result, so the reply starts
            // with the status header the caller reads first.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's interface query with the descriptor, without
                    // enforcing it, so a caller can confirm which contract this Binder serves.
                    reply.writeString("com.zaltero.libvoip.IISRService");
                    return true;

                case 22: {
                    // enforceInterface throws when the Parcel's leading token names a different
                    // descriptor, so each case runs it before reading any argument.
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    ISRObserver2 _arg0;
                    // The listener arrives as a raw Binder and is wrapped through
                    // ISRObserver2.Stub.asInterface before it reaches addListener; code 23 gives
                    // removeListener its argument the same way.
                    _arg0 = ISRObserver2.Stub
                            .asInterface(data.readStrongBinder());
                    this.addListener(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case 18: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    // Arguments are read strictly in wire order: parent int, name, description,
                    // position int, then the temporary flag. Swapping two writes on the sending
                    // side would shift every later value.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    // Booleans travel as ints and any nonzero value decodes as true, so 1 and 2
                    // both mean true and only 0 means false.
                    boolean _arg4_1 = data.readInt() != 0;
                    this.createChannel(_arg0, _arg1, _arg2, _arg3, _arg4_1);
                    reply.writeNoException();
                    return true;
                }
                case 20: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    SipAccount _result = this.sendUserTextMessage(_arg0, _arg1);
                    reply.writeNoException();
                    // A nullable Parcelable result is framed by a presence int: 1 followed by the
                    // object's own fields, or a lone 0 for null. The caller must read the flag
                    // before unparcelling.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                        // call's return value rather than as an argument.
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 21: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    SipAccount _result = this.sendTextMessage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 12: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    Contact _result = this.getContact(_arg0);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 13: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    List<Contact> _result = this.getContacts();
                    reply.writeNoException();
                    // The list goes out without the presence int used for single Contact results,
                    // so the caller must read it with the matching typed-list reader rather than a
                    // flag check.
                    reply.writeTypedList(_result);
                    return true;
                }
                case 14: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _result = this.getCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    Contact _result = this.getCurrentContact();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    SessionInfo _result = this.getCurrentUser();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    long _result = this.getLatency();
                    reply.writeNoException();
                    // Latency is the only 64-bit result, so the caller must read it with readLong
                    // rather than readInt.
                    reply.writeLong(_result);
                    return true;
                }
                case 25: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _result = this.getAudioRoute();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _result = this.getSessionId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    SessionInfo _result = this.getUser(_arg0);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.cancelReconnect();
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _result = this.isConnecting();
                    reply.writeNoException();
                    // Boolean results go back as 1 or 0 because they are carried as ints here.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 15: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _result = this.isTalking();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _result = this.isReconnecting();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 24: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.acceptCall();
                    reply.writeNoException();
                    return true;
                }
                case 29: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.endCall();
                    reply.writeNoException();
                    return true;
                }
                case 23: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    ISRObserver2 _arg0;
                    _arg0 = ISRObserver2.Stub
                            .asInterface(data.readStrongBinder());
                    this.removeListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 27: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.refreshHeadset();
                    reply.writeNoException();
                    return true;
                }
                case 26: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.declineCall();
                    reply.writeNoException();
                    return true;
                }
                case 16: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.setTalking(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 17: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    this.joinChannel(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 28: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    SessionInfo _arg0;
                    // This is the one case that receives a Parcelable argument. A nonzero presence
                    // int is followed by a SessionInfo built through its CREATOR, and a zero
                    // passes null to callUser. The channel int is read only after that, so its
                    // position in the Parcel depends on whether a user object was sent.
                    if (data.readInt() != 0) {
                        _arg0 = SessionInfo.CREATOR
                                .createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1 = data.readInt();
                    this.callUser(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 19: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    this.requestPermissions(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed fall back to Binder's own handling, which covers framework
            // transactions and reports any other code as not handled.
            return super.onTransact(code, data, reply, flat);
        }
    }

    /**
     * Served by code 20: the session int is read before the message, and a null result reaches the
     * caller as a lone 0 flag.
     */
    SipAccount sendUserTextMessage(int session, String message) throws RemoteException;

    /**
     * Served by code 21: the channel flag is read as an int after the id and the message.
     */
    SipAccount sendTextMessage(int id, String message, boolean channel) throws RemoteException;

    /**
     * Served by code 22; pairs with removeListener on code 23, which receives the listener Binder
     * the same way.
     */
    void addListener(ISRObserver2 listener) throws RemoteException;

    void createChannel(int parent, String name, String description, int position, boolean temporary) throws RemoteException;

    Contact getContact(int id) throws RemoteException;

    List<Contact> getContacts() throws RemoteException;

    int getCount() throws RemoteException;

    Contact getCurrentContact() throws RemoteException;

    SessionInfo getCurrentUser() throws RemoteException;

    /**
     * Served by code 7; the result is written with writeLong.
     */
    long getLatency() throws RemoteException;

    int getAudioRoute() throws RemoteException;

    int getSessionId() throws RemoteException;

    SessionInfo getUser(int session) throws RemoteException;

    void cancelReconnect() throws RemoteException;

    boolean isConnecting() throws RemoteException;

    boolean isTalking() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isReconnecting() throws RemoteException;

    void acceptCall() throws RemoteException;

    void endCall() throws RemoteException;

    void removeListener(ISRObserver2 listener) throws RemoteException;

    void refreshHeadset() throws RemoteException;

    void declineCall() throws RemoteException;

    void setTalking(boolean enabled) throws RemoteException;

    void joinChannel(int channel) throws RemoteException;

    /**
     * Served by code 28; user is null when the sender writes a 0 presence flag.
     */
    void callUser(SessionInfo user, int channel) throws RemoteException;

    void requestPermissions(int channel) throws RemoteException;

    /**
     * Served by code 1; stop is served by code 2.
     */
    void start() throws RemoteException;

    void stop() throws RemoteException;

}
