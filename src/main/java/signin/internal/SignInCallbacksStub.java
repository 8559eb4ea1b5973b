package signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import G6.b_2;
import G6.c_2;

// Stub que recebe os callbacks de ISignInCallbacks; só o código 8 é repassado a onResponse
public abstract class SignInCallbacksStub extends b_2 implements SignInCallbacks {
    /**
     * This descriptor has to match the one the calling side uses for ISignInCallbacks, or
     * transactions will not be accepted.
     */
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean h0(int i, Parcel parcel, Parcel reply, int flags) {
        if (i == 3) {
            // Arguments are read in the order the sender wrote them; swapping these two reads
            // would misparse the parcel.
            u6.b_2 result = (u6.b_2) c_2.a(parcel, u6.b_2.CREATOR);
            IntentResult intentResult = (IntentResult) c_2.a(parcel, IntentResult.CREATOR);
            c_2.b(parcel);
        } else if (i != 4) {
            if (i != 6) {
                if (i != 7) {
                    if (i == 8) {
                        SignInResponse signInResponse = (SignInResponse) c_2.a(parcel, SignInResponse.CREATOR);
                        c_2.b(parcel);
                        onResponse(signInResponse);
                    } else if (i != 9) {
                        // Any code not listed returns false without writing a reply.
                        return false;
                    } else {
                        AccountListResult accountListResult = (AccountListResult) c_2.a(parcel, AccountListResult.CREATOR);
                        c_2.b(parcel);
                    }
                } else {
                    Status status = (Status) c_2.a(parcel, Status.CREATOR);
                    GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) c_2.a(parcel, GoogleSignInAccount.CREATOR);
                    c_2.b(parcel);
                }
            } else {
                Status status = (Status) c_2.a(parcel, Status.CREATOR);
                c_2.b(parcel);
            }
        } else {
            Status status = (Status) c_2.a(parcel, Status.CREATOR);
            c_2.b(parcel);
        }
        // Every handled code gets a no-exception reply, whether or not it reaches onResponse.
        reply.writeNoException();
        return true;
    }
}
