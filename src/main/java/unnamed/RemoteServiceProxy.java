/*
 * Wraps an IBinder so it can be used as a RemoteInterface and IInterface; asBinder returns that
 * same wrapped binder.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public final class RemoteServiceProxy implements RemoteInterface, IInterface {
    public final IBinder remote;
    public RemoteServiceProxy(IBinder iBinder) {
        this.remote = iBinder;
    }
    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
