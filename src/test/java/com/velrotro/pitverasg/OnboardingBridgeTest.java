/*
 * Drives OnboardingBridge end to end through the page message channel. post sends a JSON request
 * with a rising id, an action and a payload as the page's main frame via ShadowWebViewCompat, and
 * reply waits for the response whose text begins with that id. The WorkshopApi stub plays the
 * server and records the codes and suggestions it receives. ShadowCredentialManager plays Google
 * sign-in. Both stubs are reset before each test. The tests cover registering, moving a workshop
 * to a fresh installation, sending a suggestion, and the status codes that failures return.
 */
package com.velrotro.pitverasg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.webkit.WebView;

import com.velrotro.pitverasg.stubs.ShadowCredentialManager;
import com.velrotro.pitverasg.stubs.ShadowWebViewCompat;
import com.velrotro.pitverasg.stubs.WorkshopApi;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingBridgeTest {
    private static final String FORM = "{\"name\":\"Auto Centar\",\"owner_name\":\"Petar Petrović\",\"address\":\"Knez Mihailova 1\","
            + "\"city\":\"Beograd\",\"postal_code\":\"11000\",\"country\":\"RS\",\"currency\":\"RSD\",\"locale\":\"sr-Latn\"}";
    /**
     * The stub's static list is shared by every activity built in one test, and reset empties it
     * between tests.
     */
    private final List<String> replies = ShadowWebViewCompat.replies;
    private WorkshopApi api;
    private WebView panel;
    /**
     * lastId keeps rising across install calls within a test, so every request id, and with it
     * every reply prefix, is unique.
     */
    private int lastId;

    @Before
    public void start() throws Exception {
        ShadowWebViewCompat.reset();
        ShadowCredentialManager.reset();
        api = new WorkshopApi();
        install();
    }

    @After
    public void stop() { api.close(); }

    /** A fresh start of the app, as on another installation once the store is cleared. */
    private void install() { panel = MainActivityTest.panel(Robolectric.buildActivity(MainActivity.class).setup().get()); }

    private int post(String action, String payload) {
        ShadowWebViewCompat.post(panel, "PitveraOnboarding", "https://appassets.androidplatform.net",
                "{\"id\":" + ++lastId + ",\"action\":\"" + action + "\",\"payload\":" + payload + "}");
        return lastId;
    }

    private JSONObject ask(String action, String payload) throws Exception { return reply(post(action, payload)); }

    /** Waits for the reply with this id. */
    private JSONObject reply(int id) throws Exception {
        // The trailing comma keeps id 1 from matching the replies to ids 10 to 19.
        String prefix = "{\"id\":" + id + ",";
        MainActivityTest.idleUntil(() -> replies.stream().anyMatch(reply -> reply.startsWith(prefix)));
        return new JSONObject(replies.stream().filter(reply -> reply.startsWith(prefix)).findFirst().get());
    }

    private String state(String action, String payload) throws Exception { return ask(action, payload).getJSONObject("data").getString("state"); }

    private void verifyPhone() throws Exception {
        assertEquals(true, ask("sendCode", "{\"phone\":\"+381641234567\"}").getBoolean("ok"));
        // The code comes from the API stub's record of what it sent to that number.
        assertEquals(true, ask("verifyCode", "{\"code\":\"" + api.sentCodes.get("+381641234567") + "\"}").getBoolean("ok"));
    }

    private JSONObject register() throws Exception {
        // A Google account with no workshop gets register. The phone has to be verified before
        // activate with the form creates the workshop.
        assertEquals("register", state("signIn", "{}"));
        verifyPhone();
        return ask("activate", FORM).getJSONObject("data");
    }

    @Test
    public void registersANewAccountsWorkshop() throws Exception {
        assertEquals("signIn", state("status", "{}"));
        JSONObject active = register();
        assertEquals("active", active.getString("state"));
        assertFalse(active.getJSONObject("license").getBoolean("can_export"));
        assertEquals(1, active.getInt("app_version_code"));
        // A new DeviceState on the same context reads the same preferences file, so it sees the
        // workshop_id that the bridge stored.
        JSONObject stored = new DeviceState(panel.getContext()).read();
        assertEquals(active.getString("workshop_id"), stored.getString("workshop_id"));
        assertEquals("active", state("status", "{}"));
    }

    @Test
    public void movesTheWorkshopToASecondInstallation() throws Exception {
        String workshop = register().getString("workshop_id");
        Context context = RuntimeEnvironment.getApplication();
        String first = context.getSharedPreferences("pitvera_device", 0).getString("session", "");
        // Clearing the file removes both the session and installation_id, so the next DeviceState
        // creates a new UUID, as on another device.
        context.getSharedPreferences("pitvera_device", 0).edit().clear().commit();
        install();
        // The same account with no local session gets transfer instead of register.
        assertEquals("transfer", state("signIn", "{}"));
        verifyPhone();
        // activate with an empty payload returns the existing workshop instead of creating a new
        // one.
        assertEquals(workshop, ask("activate", "{}").getJSONObject("data").getString("workshop_id"));
        // This installation's secret is now the active one, so signing in again skips onboarding.
        assertEquals("active", state("signIn", "{}"));
        context.getSharedPreferences("pitvera_device", 0).edit().putString("session", first).commit();
        // After the first installation's session is put back, status answers signIn, so the old
        // device's session no longer counts as active.
        assertEquals("signIn", state("status", "{}"));
    }

    @Test
    public void keepsSuggestionsForTheWorkshop() throws Exception {
        String workshop = register().getString("workshop_id");
        assertEquals(true, ask("suggestFeature", "{\"message\":\"Izvoz u PDF\",\"locale\":\"sr-Latn\"}").getBoolean("ok"));
        // The payload held only message and locale, so the bridge added the workshop_id from the
        // stored session itself.
        assertEquals(workshop, api.suggestions.get(0).getString("workshop_id"));
        assertEquals("Izvoz u PDF", api.suggestions.get(0).getString("message"));
    }

    @Test
    public void answersFailuresWithTheirStatus() throws Exception {
        // sendCode before any sign-in answers 401.
        assertEquals(401, ask("sendCode", "{\"phone\":\"+381641234567\"}").getInt("status"));
        assertEquals(400, ask("reset", "{}").getInt("status"));
        int running = post("status", "{}");
        // A second status that arrives while the first is still running is refused with 429, and
        // the first one still completes normally.
        assertEquals(429, ask("status", "{}").getInt("status"));
        assertEquals("signIn", reply(running).getJSONObject("data").getString("state"));
        assertEquals("register", state("signIn", "{}"));
        // An activate payload with only a name fails with status 0.
        assertEquals(0, ask("activate", "{\"name\":\"Auto Centar\"}").getInt("status"));
        ShadowCredentialManager.account = null;
        // A null account makes the credential stub report a user cancel, which the bridge answers
        // with 499.
        assertEquals(499, ask("signIn", "{}").getInt("status"));
    }
}
