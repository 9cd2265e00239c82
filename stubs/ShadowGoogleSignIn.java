/*
 * STAND-IN, not the app's code: the Google account service is not rebuilt here. Under
 * Robolectric this shadow answers GoogleSignIn.getLastSignedInAccount with a local account
 * (built with the public GoogleSignInAccount.fromAccount) instead of reading Play services'
 * sign-in store. Every other GoogleSignIn method stays real.
 */
package stubs;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleSignIn.class)
public class ShadowGoogleSignIn {
    private static GoogleSignInAccount account;

    /** Signs "in" a local user; null means nobody is signed in. */
    public static void setSignedInEmail(String email) {
        account = email == null ? null : GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
    }

    @Implementation
    protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }
}
