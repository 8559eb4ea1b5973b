package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import x6.J_2;
import y6.a_2;
import y6.c_2;

// Pedido parcelável enviado ao ISignInService
public final class ConnectionResultResponse extends a_2 {
    public static final Parcelable.Creator<ConnectionResultResponse> CREATOR = new ConnectionResultResponseCreator();
    final int statusCode;
    final J_2 connectionResult;

    /**
     * connectionResult is null when the parcel carried no field 2, and statusCode is then 0.
     */
    ConnectionResultResponse(int statusCode, J_2 connectionResult) {
        this.statusCode = statusCode;
        this.connectionResult = connectionResult;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field numbers 1 and 2 must match those ConnectionResultResponseCreator switches on.
        int headerStart = c_2.a(parcel);
        c_2.i(parcel, 1, this.statusCode);
        c_2.m(parcel, 2, this.connectionResult, flags, false);
        c_2.b(parcel, headerStart);
    }
}
