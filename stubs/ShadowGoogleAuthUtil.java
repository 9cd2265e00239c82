/*
 * STAND-IN, not the app's code: the token service behind GoogleAccountCredential.getToken().
 * Under Robolectric this shadow hands out one local token for any account and scope, the token
 * LocalDriveServer is started with; clearToken (after a 401) does nothing.
 */
package stubs;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    public static final String TOKEN = "local-test-token";

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return TOKEN;
    }

    @Implementation
    protected static String getToken(Context context, Account account, String scope) {
        return TOKEN;
    }

    @Implementation
    protected static void clearToken(Context context, String oldToken) {
    }
}
