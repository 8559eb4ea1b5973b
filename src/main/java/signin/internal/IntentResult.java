package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import v6.i_2;
import y6.a_2;
import y6.c_2;

// Resultado parcelável com um código e uma Intent
public final class IntentResult extends a_2 implements i_2 {
    /**
     * Built by IntentResultCreator, which passes 0 or null for any field missing from the parcel.
     */
    public static final Parcelable.Creator<IntentResult> CREATOR = new IntentResultCreator();
    final int statusCode;
    private int resultCode;
    private Intent intent;

    IntentResult(int statusCode, int resultCode, Intent intent) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Field numbers 1 to 3 must stay in step with the numbers IntentResultCreator reads back.
        int headerStart = c_2.a(parcel);
        c_2.i(parcel, 1, this.statusCode);
        c_2.i(parcel, 2, this.resultCode);
        c_2.m(parcel, 3, this.intent, i, false);
        c_2.b(parcel, headerStart);
    }
}
