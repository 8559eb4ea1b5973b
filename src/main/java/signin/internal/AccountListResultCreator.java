package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import y6.b_2;

public final class AccountListResultCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.v(parcel);
        ArrayList list = null;
        String str = null;
        // Field 1 fills the list and field 2 the string. Other numbers are skipped, and fields
        // that never appear stay null.
        while (parcel.dataPosition() < end) {
            int header = b_2.n(parcel);
            int fieldId = b_2.j(header);
            if (fieldId == 1) {
                list = b_2.f(parcel, header);
            } else if (fieldId != 2) {
                b_2.u(parcel, header);
            } else {
                str = b_2.e(parcel, header);
            }
        }
        b_2.i(parcel, end);
        return new AccountListResult(list, str);
    }

    public final Object[] newArray(int i) {
        return new AccountListResult[i];
    }
}
