package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import x6.L_2;
import y6.b_2;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.v(parcel);
        int statusCode = 0;
        u6.b_2 resolution = null;
        L_2 authResult = null;
        // Field 1 is the status, 2 the resolution and 3 the auth result. Any other number is
        // skipped, and fields that never appear stay 0 or null.
        while (parcel.dataPosition() < end) {
            int header = b_2.n(parcel);
            int fieldId = b_2.j(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId == 3) {
                        authResult = (L_2) b_2.d(parcel, header, L_2.CREATOR);
                    } else {
                        b_2.u(parcel, header);
                    }
                } else {
                    resolution = (u6.b_2) b_2.d(parcel, header, u6.b_2.CREATOR);
                }
            } else {
                statusCode = b_2.p(parcel, header);
            }
        }
        b_2.i(parcel, end);
        return new SignInResponse(statusCode, resolution, authResult);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
