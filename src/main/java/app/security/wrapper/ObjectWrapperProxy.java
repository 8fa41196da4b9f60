/*
 * Client proxy that passes the binder, the wrapper descriptor and 1 to BinderProxyBase.
 */
package app.security.wrapper;

import android.os.IBinder;

import binder.BinderProxyBase;

public final class ObjectWrapperProxy extends BinderProxyBase implements IObjectWrapper {
    public ObjectWrapperProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper", 1);
    }
}
