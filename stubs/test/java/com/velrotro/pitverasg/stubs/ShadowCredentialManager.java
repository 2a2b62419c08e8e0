// Stand-in for the Google account service (a sign-in service, not rebuilt): the framework's
// CredentialManager answers each request with a Google ID token for the stand-in account. The
// token is unsigned and carries the request's nonce and the account, so the workshop API
// stand-in can check them. It can also answer that the user cancelled.
package com.velrotro.pitverasg.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    /** The account the user picks; null means the user cancels the sheet. */
    public static String account = "vlasnik@example.com";

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (account == null) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED)));
            return;
        }
        try {
            String nonce = GetSignInWithGoogleOption.createFrom(request.getCredentialOptions().get(0).getCredentialRetrievalData()).getNonce();
            // The token is unsigned (alg none) and its payload holds only sub, email and nonce,
            // whereas Google issues signed ID tokens that also carry issuer, audience and expiry
            // claims.
            String token = part(new JSONObject().put("alg", "none")) + "." + part(new JSONObject().put("sub", account).put("email", account).put("nonce", nonce)) + ".";
            GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder().setId(account).setIdToken(token).build();
            Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.getData());
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, e.getMessage())));
        }
    }

    private static String part(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static void reset() { account = "vlasnik@example.com"; }
}
