/*
 * Lets this app call a radio-station app's service through Binder. Stub.asInterface turns an
 * IBinder into either the local object or a Proxy. Proxy sends each call as a synchronous
 * transaction: token first, then the arguments, then readException to rethrow a failure reported
 * by the service. Stub decodes incoming transactions and dispatches them to an implementation. The
 * descriptor, transaction numbers and argument order must match on both sides.
 */
package trbw.note152;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The radio-station app's service as this app calls it (MainActivity.radioService): the stations it
 * can reach, by name and code, and sending bytes to one of them.
 */
public interface RadioAidlInterface extends IInterface {
    /** The stations the radio reaches: name -> station code. */
    Map<String, Integer> getStations() throws RemoteException;

    /** Sends data to the station with this code; pkg names the sending app. */
    void sendData(int code, byte[] data, String pkg) throws RemoteException;

    abstract class Stub extends Binder implements RadioAidlInterface {
        /**
         * Sent as the interface token and checked on the receiving side.
         */
        static final String DESCRIPTOR = "trbw.note152.RadioAidlInterface";
        /**
         * Fixed by method order; renumbering breaks calls between the two apps.
         */
        static final int TRANSACTION_getStations = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_sendData = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy that calls through the binder. */
        public static RadioAidlInterface asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Inside one process calls go straight to the object, with no marshalling.
            if (local instanceof RadioAidlInterface) return (RadioAidlInterface) local;
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered without the token check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
                case TRANSACTION_getStations: {
                    Map<String, Integer> result = this.getStations();
                    // Paired with readHashMap in Proxy, so callers always receive a HashMap and
                    // the service's entry order is not kept.
                    reply.writeNoException(); reply.writeMap(result); return true;
                }
                case TRANSACTION_sendData: {
                    // Read in the order Proxy.sendData writes them: code, bytes, pkg.
                    int stationCode = data.readInt(); byte[] bytes = data.createByteArray(); String pkg = data.readString();
                    this.sendData(stationCode, bytes, pkg);
                    reply.writeNoException(); return true;
                }
                default: return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RadioAidlInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * readHashMap returns a raw HashMap, hence the unchecked conversion.
             */
            @SuppressWarnings("unchecked")
            public Map<String, Integer> getStations() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getStations, data, reply, 0);
                    reply.readException();
                    // The class loader is used for any values the parcel cannot read by itself.
                    HashMap<String, Integer> result = reply.readHashMap(getClass().getClassLoader());
                    return result;
                } finally {
                    reply.recycle(); data.recycle();
                }
            }

            public void sendData(int code, byte[] bytes, String pkg) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code); data.writeByteArray(bytes); data.writeString(pkg);
                    remote.transact(TRANSACTION_sendData, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally, so the parcels go back to the pool even when the call
                    // throws.
                    reply.recycle(); data.recycle();
                }
            }
        }
    }
}
