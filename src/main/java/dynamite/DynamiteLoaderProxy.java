/*
 * Binder client proxy for the IDynamiteLoader interface descriptor. Every method follows the same
 * steps: take a Parcel from g(), write the wrapper, string and number arguments in a fixed order,
 * and send them with a transaction code through a(). It then reads a strong binder from the reply,
 * wraps it with c5.a_2.a_3.g, and recycles the reply. The methods differ only in their transaction
 * codes (2, 8, 4 and 7) and in their extra arguments.
 */
package dynamite;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DynamiteLoaderProxy extends e5.a_2 {
    public DynamiteLoaderProxy(IBinder iBinder) { super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoader", 1); }

    public final c5.a_2 loadModule(c5.a_2 iObjectWrapper, String str, int i) throws RemoteException {
        Parcel data = g();
        com.google.android.gms.internal.common.d_2.c(data, iObjectWrapper);
        data.writeString(str);
        data.writeInt(i);
        // Transaction code 2. The code and the order in which arguments are written must match the
        // remote implementation exactly, or the call reaches the wrong method or reads garbled
        // data.
        Parcel reply = a(2, data);
        // The binder is fully read and wrapped before recycle, so the returned object does not
        // depend on the reply Parcel.
        c5.a_2 result = c5.a_2.a_3.g(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final c5.a_2 loadModuleWithFallback(c5.a_2 iObjectWrapper, String str, int i, c5.a_2 secondWrapper) throws RemoteException {
        Parcel data = g();
        com.google.android.gms.internal.common.d_2.c(data, iObjectWrapper);
        data.writeString(str);
        data.writeInt(i);
        // The second wrapper goes after the int, and the remote side reads the arguments in that
        // order.
        com.google.android.gms.internal.common.d_2.c(data, secondWrapper);
        Parcel reply = a(8, data);
        c5.a_2 result = c5.a_2.a_3.g(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final c5.a_2 getModuleVersion(c5.a_2 iObjectWrapper, String str, int i) throws RemoteException {
        Parcel data = g();
        com.google.android.gms.internal.common.d_2.c(data, iObjectWrapper);
        data.writeString(str);
        data.writeInt(i);
        Parcel reply = a(4, data);
        c5.a_2 result = c5.a_2.a_3.g(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final c5.a_2 getModuleVersionWithFlag(c5.a_2 iObjectWrapper, String str, boolean flag, long value) throws RemoteException {
        Parcel data = g();
        com.google.android.gms.internal.common.d_2.c(data, iObjectWrapper);
        data.writeString(str);
        // A Parcel has no boolean write here, so the flag is sent as int 1 or 0, followed by the
        // long.
        data.writeInt(flag ? 1 : 0);
        data.writeLong(value);
        Parcel reply = a(7, data);
        c5.a_2 result = c5.a_2.a_3.g(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
