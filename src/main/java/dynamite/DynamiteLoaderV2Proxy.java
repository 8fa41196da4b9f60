/*
 * Binder client proxy for the IDynamiteLoaderV2 interface descriptor. Both methods write the same
 * arguments in the same order: the wrapper, the string, the int, then the second wrapper. They
 * read back a strong binder wrapped as c5.a_2 and recycle the reply. The only difference between
 * them is the transaction code.
 */
package dynamite;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DynamiteLoaderV2Proxy extends e5.a_2 {
    public DynamiteLoaderV2Proxy(IBinder iBinder) { super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoaderV2", 1); }

    public final c5.a_2 loadModuleV2(c5.a_2 iObjectWrapper, String str, int i, c5.a_2 secondWrapper) throws RemoteException {
        Parcel data = g();
        com.google.android.gms.internal.common.d_2.c(data, iObjectWrapper);
        data.writeString(str);
        data.writeInt(i);
        com.google.android.gms.internal.common.d_2.c(data, secondWrapper);
        // Transaction code 2, which must match the remote implementation.
        Parcel reply = a(2, data);
        c5.a_2 result = c5.a_2.a_3.g(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final c5.a_2 loadModuleV2WithFallback(c5.a_2 iObjectWrapper, String str, int i, c5.a_2 secondWrapper) throws RemoteException {
        Parcel data = g();
        com.google.android.gms.internal.common.d_2.c(data, iObjectWrapper);
        data.writeString(str);
        data.writeInt(i);
        com.google.android.gms.internal.common.d_2.c(data, secondWrapper);
        // Identical payload to loadModuleV2. Only code 3 selects the fallback variant on the
        // remote side.
        Parcel reply = a(3, data);
        c5.a_2 result = c5.a_2.a_3.g(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
