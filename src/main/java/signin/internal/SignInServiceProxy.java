package signin.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import G6.a_2;
import G6.c_2;

public final class SignInServiceProxy extends a_2 implements IInterface {
    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * Sent as code 12, with the request written before the callbacks; keep that argument order.
     */
    public final void requestSignIn(ConnectionResultResponse connectionResultResponse, SignInCallbacks signInCallbacks) throws RemoteException {
        Parcel data = h0();
        c_2.c(data, connectionResultResponse);
        c_2.d(data, signInCallbacks);
        i0(12, data);
    }
}
