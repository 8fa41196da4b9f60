/*
 * Parcelable wrapper that carries an IResultReceiver binder across processes. Reading from a
 * Parcel turns the strong binder back into a receiver, using the in-process object when one exists
 * and otherwise a proxy. Writing sends the receiver's binder; if no receiver exists yet, a
 * LocalResultReceiver stub is created first so there is always a binder to write. Android rebuilds
 * instances through CREATOR.
 */
package parcel;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint({"BanParcelableUsage"})
public class ResultReceiverParcel implements Parcelable {
    public static final Parcelable.Creator<ResultReceiverParcel> CREATOR = new Parcelable.Creator<ResultReceiverParcel>() {
        @Override // android.os.Parcelable.Creator
        public ResultReceiverParcel createFromParcel(Parcel in) {
            return new ResultReceiverParcel(in);
        }

        @Override // android.os.Parcelable.Creator
        public ResultReceiverParcel[] newArray(int size) {
            return new ResultReceiverParcel[size];
        }
    };
    // Null when the parcel carried no binder, until writeToParcel fills it in while holding this
    // object's lock.
    public IResultReceiver receiver;

    public ResultReceiverParcel(Parcel in) {
        IBinder binder = in.readStrongBinder();
        int transactionCode = IResultReceiver.Stub.TRANSACTION_CODE;
        IResultReceiver remote;
        // A null binder leaves receiver null rather than failing; the next write then creates a
        // local stub.
        if (binder == null) {
            remote = null;
        } else {
            // Use the local implementation when the binder lives in this process, otherwise wrap it in a proxy.
            IInterface local = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            remote = local != null && local instanceof IResultReceiver ? (IResultReceiver) local : new IResultReceiver.Stub.Proxy(binder);
        }
        this.receiver = remote;
    }

    public void deliverResult(int resultCode, Bundle resultData) {
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        // Returns 0 because no special objects such as file descriptors are flattened into the
        // parcel.
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // The lock makes concurrent writes agree on one receiver, so two writers cannot each
        // create a stub and send different binders.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new LocalResultReceiver();
            }
            parcel.writeStrongBinder(this.receiver.asBinder());
        }
    }

    // Local stub created on first write when no receiver exists, so this object can be sent as a
    // binder.
    public final class LocalResultReceiver extends IResultReceiver.Stub {
        public LocalResultReceiver() {
        }
    }
}
