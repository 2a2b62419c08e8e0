/*
 * Connects the bundled onboarding web page to the workshop backend and to Credential Manager
 * sign-in. The page posts JSON requests that carry an id and an action. Each accepted request runs
 * on one worker thread, which makes the HTTPS calls, and the reply goes back to the page in an
 * envelope with the same id. Sign-in fetches a nonce, asks Credential Manager for an ID token on
 * the UI thread, then returns to the worker to log in. The login token stays in memory until
 * activation or a restored session writes it to DeviceState.
 */
package com.velrotro.pitverasg;

import android.content.MutableContextWrapper;
import android.os.CancellationSignal;
import android.webkit.WebView;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class OnboardingBridge {
    /**
     * Messages are accepted only from this origin, both through the listener's allowed-origin set
     * and through a second check inside the callback.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String API = "https://api.workshop-service.example/api/v1/app/";
    /**
     * Caps incoming page messages by character count and backend response bodies by byte count,
     * each at 48 × 1024 = 49152.
     */
    private static final int JSON_LIMIT = 48 * 1024;

    private final MainActivity activity;
    private final DeviceState storage;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final CancellationSignal cancellation = new CancellationSignal();
    /**
     * Access token from the last login, held until the device is activated. When it is empty,
     * sendCode, verifyCode and activate fail with 401. It is used only on the worker thread.
     */
    private String pendingToken = "";
    /**
     * Workshop id returned by login. When it is non-empty, activate transfers this device to that
     * workshop instead of registering a new one.
     */
    private String pendingWorkshop = "";
    /**
     * Set when a request is handed to the worker. finish clears it on the UI thread just before
     * the reply is posted.
     */
    private boolean busy;
    /**
     * Volatile so that a value set by close is seen by every thread that checks it later.
     */
    private volatile boolean closed;

    OnboardingBridge(MainActivity activity) {
        this.activity = activity;
        storage = new DeviceState(activity);
    }

    void attach(WebView webView) {
        // Without listener support no bridge object is injected, so no page request is ever
        // handled.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(webView, "PitveraOnboarding",
                Collections.singleton(ORIGIN), (view, message, origin, mainFrame, reply) -> {
                    // Only accept messages from the bundled page's main frame
                    if (!mainFrame || !ORIGIN.equals(origin.toString()) || closed) return;
                    String messageText = message.getData();
                    if (messageText == null || messageText.length() > JSON_LIMIT) return;
                    try {
                        JSONObject request = new JSONObject(messageText);
                        // The id is echoed in every reply so the page can match replies to its
                        // requests.
                        int id = request.getInt("id");
                        // One request at a time; the rest are rejected as "too many requests"
                        if (busy) respond(reply, id, null, 429);
                        else {
                            busy = true;
                            // A missing action runs as an unknown one, so it still gets its 400
                            String action = request.optString("action");
                            JSONObject payload = request.optJSONObject("payload");
                            // A missing or non-object payload becomes an empty object, so a
                            // handler that needs a field throws JSONException and replies with
                            // status 0.
                            worker.execute(() -> run(action, payload == null ? new JSONObject() : payload,
                                    id, reply));
                        }
                    } catch (JSONException ignored) {
                        // No valid id: nothing can be answered, and the busy flag stays as it was
                    }
                });
    }

    /**
     * Every branch except signIn ends here with exactly one finish call. For signIn, the reply
     * comes later from the credential callbacks or from finishSignIn.
     */
    private void run(String action, JSONObject payload, int id, JavaScriptReplyProxy reply) {
        try {
            if ("signIn".equals(action)) {
                signIn(id, reply);
                // Returning here skips finish, so busy stays set until the credential flow
                // replies.
                return;
            }
            final JSONObject result;
            switch (action) {
                // action is never null here because optString returns an empty string for a
                // missing key, and an empty string falls to default.
                case "status": result = currentStatus(payload.optBoolean("withProfile")); break;
                case "sendCode":
                    // Phone challenge and verification use the pending login token, so they only
                    // work between sign-in and activation.
                    if (pendingToken.isEmpty()) throw new ApiFailure(401);
                    result = call("POST", "phone/challenge",
                            new JSONObject().put("phone", payload.getString("phone")), pendingToken);
                    break;
                case "verifyCode":
                    if (pendingToken.isEmpty()) throw new ApiFailure(401);
                    result = call("POST", "phone/verify",
                            new JSONObject().put("code", payload.getString("code")), pendingToken);
                    break;
                case "suggestFeature":
                    // Suggestions use the saved session token instead, so they work only after
                    // activation. A storage read failure ends as status 0.
                    String sessionToken = storage.read().optString("access_token");
                    if (sessionToken.isEmpty()) throw new ApiFailure(401);
                    JSONObject suggestion = new JSONObject()
                            .put("message", payload.getString("message"))
                            .put("locale", payload.getString("locale"));
                    result = call("POST", "suggestions", suggestion, sessionToken);
                    break;
                case "activate": result = activate(payload); break;
                default: throw new ApiFailure(400);
            }
            finish(reply, id, result, 0);
        } catch (ApiFailure apiFailure) {
            // Local checks and backend HTTP errors keep their status. Any other failure, such as
            // network, JSON or storage errors, is answered with status 0.
            finish(reply, id, null, apiFailure.status);
        } catch (Exception ignored) {
            finish(reply, id, null, 0);
        }
    }

    /**
     * Any earlier pending login is cleared first, so a failed sign-in never leaves a stale token
     * for sendCode or activate.
     */
    private void signIn(int id, JavaScriptReplyProxy reply) throws Exception {
        pendingToken = "";
        pendingWorkshop = "";
        String clientId = activity.getString(R.string.pitvera_google_web_client_id);
        // When the client id resource holds the placeholder, the request is answered with 503
        // before any network call.
        if ("unconfigured".equals(clientId)) throw new ApiFailure(503);
        JSONObject challenge = call("POST", "auth/challenge",
                new JSONObject().put("provider", "google"), "");
        String nonce = challenge.getString("nonce");
        // The nonce must be exactly 64 lowercase hex characters before it goes into the credential
        // request. Anything else ends as status 0.
        if (!nonce.matches("[a-f0-9]{64}")) throw new IOException("Invalid nonce");
        // The credential request starts on the UI thread while this method returns at once on the
        // worker. If close ran in between, nothing is started.
        activity.runOnUiThread(() -> {
            if (closed) return;
            try {
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(new GetSignInWithGoogleOption.Builder(clientId)
                                .setNonce(nonce).build())
                        .build();
                CredentialManager manager = CredentialManager.create(activity);
                // Callbacks arrive through runOnUiThread, and the shared cancellation signal lets
                // close abort a pending request.
                manager.getCredentialAsync(new MutableContextWrapper(activity), request, cancellation,
                        activity::runOnUiThread,
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override public void onResult(GetCredentialResponse response) {
                                if (closed) return;
                                Credential credential = response.getCredential();
                                // Only a custom credential of the Google ID token type is
                                // accepted. Any other credential is answered with 401.
                                if (!(credential instanceof CustomCredential)
                                        || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) {
                                    finish(reply, id, null, 401);
                                    return;
                                }
                                try {
                                    String googleToken = GoogleIdTokenCredential
                                            .createFrom(credential.getData()).getIdToken();
                                    // The backend login is network I/O, so it moves back to the
                                    // worker instead of running on the UI thread.
                                    worker.execute(() -> finishSignIn(googleToken, nonce, id, reply));
                                } catch (RuntimeException ignored) {
                                    finish(reply, id, null, 401);
                                }
                            }
                            @Override public void onError(GetCredentialException error) {
                                // 499: user cancelled, 412: no usable credential
                                finish(reply, id, null,
                                        error instanceof GetCredentialCancellationException
                                                ? 499 : 412);
                            }
                        });
            } catch (RuntimeException ignored) {
                // Building or starting the request can throw at runtime, and that case is answered
                // like having no usable credential.
                finish(reply, id, null, 412);
            }
        });
    }

    /**
     * Exchanges the ID token and nonce for a backend session. With device_active true and
     * workshop_id w1, the session is saved and the full active status is returned. With
     * workshop_id null, the reply is state register. With a workshop id but device_active false,
     * the reply is state transfer and the token stays pending for activate.
     */
    private void finishSignIn(String googleToken, String nonce, int id, JavaScriptReplyProxy reply) {
        try {
            JSONObject existing;
            try { existing = storage.read(); } catch (Exception ignored) { existing = new JSONObject(); }
            JSONObject login = new JSONObject().put("provider", "google")
                    .put("nonce", nonce).put("id_token", googleToken);
            // A stored device secret is added to the login when present. An unreadable store
            // counts as empty, so the login still proceeds.
            String secret = existing.optString("device_secret");
            if (!secret.isEmpty()) login.put("device_secret", secret);
            JSONObject session = call("POST", "auth/login", login, "");
            pendingToken = session.getString("access_token");
            pendingWorkshop = session.isNull("workshop_id") ? "" : session.getString("workshop_id");
            if (session.optBoolean("device_active") && !pendingWorkshop.isEmpty()) {
                // The saved secret is the one read from storage, not anything from the login
                // response, and it may be empty.
                saveActivation(pendingWorkshop, pendingToken, secret);
                pendingToken = "";
                finish(reply, id, currentStatus(true), 0);
                return;
            }
            finish(reply, id, new JSONObject().put("state",
                    pendingWorkshop.isEmpty() ? "register" : "transfer"), 0);
        } catch (ApiFailure apiFailure) {
            finish(reply, id, null, apiFailure.status);
        } catch (Exception ignored) {
            finish(reply, id, null, 0);
        }
    }

    /**
     * Registration (no pending workshop) copies eight required workshop fields from the form and
     * posts them to workshops. A transfer sends only the installation id and platform to
     * devices/transfer. Both responses must contain workshop_id, access_token and device_secret,
     * which overwrite the stored state.
     */
    private JSONObject activate(JSONObject form) throws Exception {
        if (pendingToken.isEmpty()) throw new ApiFailure(401);
        boolean transfer = !pendingWorkshop.isEmpty();
        JSONObject body = new JSONObject();
        if (!transfer) {
            for (String key : new String[] {
                    "name", "owner_name", "address", "city", "postal_code",
                    "country", "currency", "locale"})
                body.put(key, form.getString(key));
        }
        body.put("installation_id", storage.installationId()).put("platform", "android");
        JSONObject activation = call("POST", transfer ? "devices/transfer" : "workshops",
                body, pendingToken);
        saveActivation(activation.getString("workshop_id"),
                activation.getString("access_token"), activation.getString("device_secret"));
        // Pending state is cleared only after the save succeeds, so a failed activation can be
        // retried with the same login.
        pendingToken = "";
        pendingWorkshop = "";
        return currentStatus(true);
    }

    private void saveActivation(String workshopId, String token, String deviceSecret)
            throws Exception {
        storage.write(new JSONObject()
                .put("workshop_id", workshopId)
                .put("access_token", token)
                .put("device_secret", deviceSecret));
    }

    /**
     * A missing or unreadable store, an empty token, or a license answer of 401 or 403 each yield
     * state signIn. Any other license failure propagates to the caller.
     */
    private JSONObject currentStatus(boolean withProfile) throws Exception {
        JSONObject stored;
        try { stored = storage.read(); } catch (Exception ignored) {
            return new JSONObject().put("state", "signIn");
        }
        String token = stored.optString("access_token");
        if (token.isEmpty()) return new JSONObject().put("state", "signIn");
        JSONObject license;
        try { license = call("GET", "license", null, token); } catch (ApiFailure f) {
            if (f.status == 401 || f.status == 403) return new JSONObject().put("state", "signIn");
            throw f;
        }
        JSONObject status = new JSONObject()
                .put("state", "active")
                .put("workshop_id", stored.getString("workshop_id"))
                .put("license", license)
                .put("app_version_code", activity.getResources()
                        .getInteger(R.integer.pitvera_version_code));
        // The workshop profile is fetched only when it was requested and the license reports
        // can_export.
        if (withProfile && license.optBoolean("can_export")) {
            status.put("workshop", call("GET", "workshop/export", null, token)
                    .getJSONObject("workshop"));
        }
        return status;
    }

    /**
     * Sends one HTTPS request to the backend and returns its JSON body. An empty token means no
     * Authorization header is sent.
     */
    private JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API + path).openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(15_000);
            // Redirects are not followed, so any 3xx response reaches the status check below and
            // fails as ApiFailure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Fixed-length streaming sends exactly the byte count of the UTF-8 body.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new ApiFailure(status);
            // A 204 response has no body, so an empty object is returned in its place.
            if (status == 204) return new JSONObject();
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Reading stops once the body would pass the limit. For example, with 47000
                    // bytes buffered, a 4096-byte read gives 51096 > 49152 and throws.
                    if (output.size() + read > JSON_LIMIT) throw new IOException("Response exceeds limit");
                    output.write(buffer, 0, read);
                }
                // A body that is not a JSON object throws JSONException here, and callers answer
                // that with status 0.
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Every reply goes through the UI thread. After close, replies are dropped and busy is left
     * set.
     */
    private void finish(JavaScriptReplyProxy reply, int id, JSONObject result, int status) {
        activity.runOnUiThread(() -> {
            if (closed) return;
            busy = false;
            respond(reply, id, result, status);
        });
    }

    private void respond(JavaScriptReplyProxy reply, int id, JSONObject result, int status) {
        try {
            // On success the envelope looks like {"id":7,"ok":true,"data":{...}}. On failure it
            // looks like {"id":7,"ok":false,"status":401}, where status 0 means an error without a
            // specific code.
            JSONObject envelope = new JSONObject().put("id", id).put("ok", result != null);
            if (result == null) envelope.put("status", status);
            else envelope.put("data", result);
            reply.postMessage(envelope.toString());
        } catch (JSONException | IllegalStateException ignored) { }
    }

    /**
     * closed is set first so that pending replies and credential results are ignored. Then any
     * credential request is cancelled and the worker is interrupted.
     */
    void close() {
        closed = true;
        cancellation.cancel();
        worker.shutdownNow();
    }

    /**
     * Carries a status that run and finishSignIn pass straight to the page, covering both backend
     * HTTP errors and local checks such as 401 for a missing token.
     */
    private static final class ApiFailure extends Exception {
        final int status;
        ApiFailure(int status) { this.status = status; }
    }
}
