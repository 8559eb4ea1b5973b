package signin.internal;

import android.os.IInterface;

// Callbacks do sign-in (descritor ISignInCallbacks)
public interface SignInCallbacks extends IInterface {
    /**
     * Invoked for transaction code 8 only, with the response read from that parcel.
     */
    void onResponse(SignInResponse signInResponse);
}
