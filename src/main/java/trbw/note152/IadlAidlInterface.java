/*
 * Lets this app call another app's messenger service through Binder. The caller wraps the IBinder
 * it receives with Stub.asInterface and calls the interface methods. Proxy turns each call into a
 * synchronous transaction: interface token first, then the arguments, and finally readException,
 * which rethrows a failure reported by the service. Stub decodes incoming transactions and
 * dispatches them to an implementation's methods. Both sides must use the same descriptor, the
 * same transaction numbers and the same order of arguments and results, or calls land on the wrong
 * method or fail the token check.
 */
package trbw.note152;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The IADL messenger app's service as this app calls it (MainActivity.iadlService): its subscribers
 * (phones and names, index for index) and sending a text to one phone.
 */
public interface IadlAidlInterface extends IInterface {
    List<String> getSubscriberPhones() throws RemoteException;

    List<String> getSubscriberNames() throws RemoteException;

    /** Sends text to the subscriber with this phone. */
    void sendText(String phone, String text) throws RemoteException;

    abstract class Stub extends Binder implements IadlAidlInterface {
        /**
         * Sent as the interface token by Proxy and checked by enforceInterface in onTransact.
         */
        static final String DESCRIPTOR = "trbw.note152.IadlAidlInterface";
        /**
         * The numbers follow the order of the methods; changing them breaks calls between this app
         * and the other app.
         */
        static final int TRANSACTION_getSubscriberPhones = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getSubscriberNames = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendText = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it in the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy that calls through the binder. */
        public static IadlAidlInterface asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the object is returned directly and no parcel marshalling takes
            // place.
            if (local instanceof IadlAidlInterface) return (IadlAidlInterface) local;
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION lies outside the call range, so it is answered without a token
            // check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
                case TRANSACTION_getSubscriberPhones: {
                    List<String> result = this.getSubscriberPhones();
                    // The no-exception marker must come before the result, because Proxy calls
                    // readException before reading the list.
                    reply.writeNoException(); reply.writeStringList(result); return true;
                }
                case TRANSACTION_getSubscriberNames: {
                    List<String> result = this.getSubscriberNames();
                    reply.writeNoException(); reply.writeStringList(result); return true;
                }
                case TRANSACTION_sendText: {
                    // Read in the order Proxy.sendText writes them: phone, then text.
                    String phone = data.readString(); String text = data.readString();
                    this.sendText(phone, text);
                    reply.writeNoException(); return true;
                }
                // Unknown codes go to Binder's default handling.
                default: return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IadlAidlInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public List<String> getSubscriberPhones() throws RemoteException {
                return readList(TRANSACTION_getSubscriberPhones);
            }

            public List<String> getSubscriberNames() throws RemoteException {
                return readList(TRANSACTION_getSubscriberNames);
            }

            /**
             * Both list getters differ only in their transaction code.
             */
            private List<String> readList(int transaction) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(transaction, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    // The parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle(); data.recycle();
                }
            }

            public void sendText(String phone, String text) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(phone); data.writeString(text);
                    remote.transact(TRANSACTION_sendText, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle(); data.recycle();
                }
            }
        }
    }
}
