/*
 * Declares a Binder remote interface with six calls, and a Stub that turns incoming transactions
 * into calls on those methods. The Stub registers itself under DESCRIPTOR and checks that token on
 * every call-range transaction. It then reads any argument from the data parcel, calls the
 * matching abstract method, and writes a no-exception header followed by the result into the
 * reply.
 */
package trbw.note152;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OutAidlInterface extends IInterface {
    /**
     * The Stub sends the result with writeStringArray, so a null return reaches the caller as a
     * null array.
     */
    String[] getArrayByType(int arrLoadNum);
    String   getDeviceCode();
    String   exportTargetsXml();
    /**
     * The returned int is written into the reply with writeInt after the no-exception header.
     */
    int      importTargetsXml(String xmlText);
    String   exportKnpXml();
    String   exportFpXml();

    abstract class Stub extends Binder implements OutAidlInterface {
        /**
         * Bound by attachInterface, checked by enforceInterface and returned for
         * INTERFACE_TRANSACTION, so callers must write this same token at the start of each call
         * parcel.
         */
        static final String DESCRIPTOR = "trbw.note152.OutAidlInterface";
        /**
         * Codes are offsets 0 to 5 from FIRST_CALL_TRANSACTION; exportFpXml is +3 and exportKnpXml
         * is +4, so the calling side must use these exact numbers rather than the order of the
         * method declarations.
         */
        static final int TRANSACTION_getArrayByType   = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getDeviceCode    = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_exportTargetsXml = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_exportFpXml    = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_exportKnpXml    = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_importTargetsXml = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String   descriptor = DESCRIPTOR;
            String  resultString;
            String[] resultArray;
            // Only user call codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are answered without the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: reply.writeString(descriptor); return true;
                case TRANSACTION_importTargetsXml:
                { String xmlText  = data.readString();  int  result = this.importTargetsXml(xmlText);
                    // The no-exception header must come before the result, because the caller
                    // reads the exception status first and the result after it.
                    reply.writeNoException(); reply.writeInt(result);   return true;  }
                case TRANSACTION_getArrayByType:
                {int i = data.readInt(); resultArray = this.getArrayByType(i);
                    reply.writeNoException();  reply.writeStringArray(resultArray);return true;   }
                case TRANSACTION_getDeviceCode:
                {resultString = this.getDeviceCode();       reply.writeNoException(); reply.writeString(resultString); return true; }

                case TRANSACTION_exportTargetsXml:
                { resultString = this.exportTargetsXml();reply.writeNoException(); reply.writeString(resultString); return true;  }
                case TRANSACTION_exportKnpXml:
                { resultString = this.exportKnpXml();reply.writeNoException(); reply.writeString(resultString); return true;  }
                case TRANSACTION_exportFpXml:
                { resultString = this.exportFpXml();reply.writeNoException(); reply.writeString(resultString); return true;  }
                // Codes not listed here, including system codes, are left to Binder's own
                // handling.
                default:   return super.onTransact(code, data, reply, flags);
            }

        }
    }
}
