package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import x6.J_2;
import y6.b_2;

public final class ConnectionResultResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.v(parcel);
        int statusCode = 0;
        J_2 connectionResult = null;
        // Fields may arrive in any order. Unknown numbers are skipped, so a parcel with extra
        // fields still reads, and absent fields leave 0 or null.
        while (parcel.dataPosition() < end) {
            int header = b_2.n(parcel);
            int fieldId = b_2.j(header);
            if (fieldId != 1) {
                if (fieldId == 2) {
                    connectionResult = (J_2) b_2.d(parcel, header, J_2.CREATOR);
                } else {
                    b_2.u(parcel, header);
                }
            } else {
                statusCode = b_2.p(parcel, header);
            }
        }
        b_2.i(parcel, end);
        return new ConnectionResultResponse(statusCode, connectionResult);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectionResultResponse[size];
    }
}
