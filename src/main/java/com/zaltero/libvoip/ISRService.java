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

    public static abstract class ISRServiceStub extends Binder implements ISRService {

        public ISRServiceStub() {
            this.attachInterface(this, "com.zaltero.libvoip.IISRService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flat)
                throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.zaltero.libvoip.IISRService");
                    return true;

                case 22: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    ISRObserver2 _arg0;
                    _arg0 = ISRObserver2.Stub
                            .asInterface(data.readStrongBinder());
                    this.addListener(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case 18: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    boolean _arg4_1 = data.readInt() != 0;
                    this.configure(_arg0, _arg1, _arg2, _arg3, _arg4_1);
                    reply.writeNoException();
                    return true;
                }
                case 20: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    SipAccount _result = this.getAccount(_arg0, _arg1);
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
                case 21: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    SipAccount _result = this.getAccountAutoLogin(_arg0, _arg1, _arg2);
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
                    SessionInfo _result = this.getCurrentStation();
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
                    long _result = this.getDuration();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case 25: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _result = this.getLevel();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    SessionInfo _result = this.getStation(_arg0);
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
                    this.hangUp();
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _result = this.isMuted();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 15: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _result = this.isPriority();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _result = this.isRunning();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _result = this.isSpeaking();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 24: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case 29: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.release();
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
                    this.reset();
                    reply.writeNoException();
                    return true;
                }
                case 26: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    this.resume();
                    reply.writeNoException();
                    return true;
                }
                case 16: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.setEnabled(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 17: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    this.setMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 28: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    SessionInfo _arg0;
                    if (data.readInt() != 0) {
                        _arg0 = SessionInfo.CREATOR
                                .createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1 = data.readInt();
                    this.setStation(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 19: {
                    data.enforceInterface("com.zaltero.libvoip.IISRService");
                    int _arg0 = data.readInt();
                    this.setVolume(_arg0);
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
            return super.onTransact(code, data, reply, flat);
        }
    }

    SipAccount getAccount(int session, String message) throws RemoteException;

    SipAccount getAccountAutoLogin(int id, String message, boolean channel) throws RemoteException;

    void addListener(ISRObserver2 listener) throws RemoteException;

    void configure(int channel, String name, String host, int port, boolean enabled) throws RemoteException;

    Contact getContact(int id) throws RemoteException;

    List<Contact> getContacts() throws RemoteException;

    int getCount() throws RemoteException;

    Contact getCurrentContact() throws RemoteException;

    SessionInfo getCurrentStation() throws RemoteException;

    long getDuration() throws RemoteException;

    int getLevel() throws RemoteException;

    int getState() throws RemoteException;

    SessionInfo getStation(int session) throws RemoteException;

    void hangUp() throws RemoteException;

    boolean isMuted() throws RemoteException;

    boolean isPriority() throws RemoteException;

    boolean isRunning() throws RemoteException;

    boolean isSpeaking() throws RemoteException;

    void pause() throws RemoteException;

    void release() throws RemoteException;

    void removeListener(ISRObserver2 listener) throws RemoteException;

    void reset() throws RemoteException;

    void resume() throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void setMode(int channel) throws RemoteException;

    void setStation(SessionInfo user, int channel) throws RemoteException;

    void setVolume(int channel) throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

}
