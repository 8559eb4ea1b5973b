package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import y6.b_2;

public final class IntentResultCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.v(parcel);
        int statusCode = 0;
        int resultCode = 0;
        Intent intent = null;
        // Fields are matched by number, so their order in the parcel does not matter. Unknown
        // numbers are skipped, and missing fields keep 0 or null.
        while (parcel.dataPosition() < end) {
            int header = b_2.n(parcel);
            int fieldId = b_2.j(header);
            if (fieldId == 1) {
                statusCode = b_2.p(parcel, header);
            } else if (fieldId != 2) {
                if (fieldId != 3) {
                    b_2.u(parcel, header);
                } else {
                    intent = (Intent) b_2.d(parcel, header, Intent.CREATOR);
                }
            } else {
                resultCode = b_2.p(parcel, header);
            }
        }
        b_2.i(parcel, end);
        return new IntentResult(statusCode, resultCode, intent);
    }

    public final Object[] newArray(int i) {
        return new IntentResult[i];
    }
}
