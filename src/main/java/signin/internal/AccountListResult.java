package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import v6.i_2;
import y6.a_2;
import y6.c_2;

// Resultado parcelável com uma lista e uma string
public final class AccountListResult extends a_2 implements i_2 {
    public static final Parcelable.Creator<AccountListResult> CREATOR = new AccountListResultCreator();
    private final List accounts;
    private final String name;

    /**
     * Either argument may be null, because the creator passes null for any field the parcel lacks.
     */
    public AccountListResult(List accounts, String name) {
        this.accounts = accounts;
        this.name = name;
    }

    public final void writeToParcel(Parcel parcel, int i) {
        List list = this.accounts;
        // Field 1 is the list and field 2 the string; AccountListResultCreator reads the same
        // numbers.
        int headerStart = c_2.a(parcel);
        c_2.p(parcel, 1, list, false);
        c_2.o(parcel, 2, this.name, false);
        c_2.b(parcel, headerStart);
    }
}
