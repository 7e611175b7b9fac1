package com.torvonix.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of MessagingService: the broker actions, each answering later through the
 * Messenger held in its Bundle under "MESSENGER". The service runs in the app's own process, so the
 * binder is always local.
 */
public interface IMessagingService extends IInterface {

    void connect(String clientid, String serverurl, String portnumber, boolean cleansession, int connectiontimeout, int keepalive, Bundle sender) throws RemoteException;

    void publish(String topicname, String message, int qos, boolean retain, Bundle sender) throws RemoteException;

    void subscribe(String topicname, int qos, Bundle sender) throws RemoteException;

    void unsubscribe(String topicname, Bundle sender) throws RemoteException;

    void disconnect(Bundle sender) throws RemoteException;

    void connectWithWill(String clientid, String serverurl, String portnumber, boolean cleansession, int connectiontimeout, int keepalive, String willTopic, String willMessage, int willQos, boolean willRetained, Bundle sender) throws RemoteException;

    boolean isConnected() throws RemoteException;

    abstract class Stub extends Binder implements IMessagingService {
        private static final String DESCRIPTOR = "com.torvonix.aidl.IMessagingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local implementation behind the binder, or null for a binder of another process. */
        public static IMessagingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IMessagingService) ? (IMessagingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
