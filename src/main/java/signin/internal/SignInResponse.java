package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import x6.L_2;
import y6.a_2;
import y6.c_2;

// Resposta parcelável recebida pelo callback onResponse
public final class SignInResponse extends a_2 {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final int statusCode;
    private final u6.b_2 resolution;
    private final L_2 authResult;

    SignInResponse(int statusCode, u6.b_2 resolution, L_2 authResult) {
        this.statusCode = statusCode;
        this.resolution = resolution;
        this.authResult = authResult;
    }

    /**
     * Null when the parcel carried no field 2.
     */
    public final u6.b_2 getResolution() {
        return this.resolution;
    }

    /**
     * Null when the parcel carried no field 3.
     */
    public final L_2 getAuthResult() {
        return this.authResult;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field numbers 1 to 3 must stay in step with SignInResponseCreator.
        int headerStart = c_2.a(parcel);
        c_2.i(parcel, 1, this.statusCode);
        c_2.m(parcel, 2, this.resolution, flags, false);
        c_2.m(parcel, 3, this.authResult, flags, false);
        c_2.b(parcel, headerStart);
    }
}
