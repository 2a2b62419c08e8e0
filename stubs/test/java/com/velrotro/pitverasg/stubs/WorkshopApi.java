// Stand-in for the workshop API server (can't be had here): a small in-memory HTTPS server on this
// machine's port 443. The build's hosts file points api.workshop-service.example at it and makes
// its TLS key, which the tests trust. It checks sign-ins against the Google stand-in's unsigned
// tokens, sends phone codes (kept in sentCodes, as a phone would show them), registers and moves
// workshops between installations, refuses every licence and keeps suggestions.
package com.velrotro.pitverasg.stubs;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class WorkshopApi implements AutoCloseable {
    private static final String PREFIX = "/api/v1/app/";
    private static final String[] FIELDS = {"name", "owner_name", "address", "city", "postal_code", "country", "currency", "locale"};
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Workshop> workshops = new HashMap<>();
    /** The last code sent to each phone. */
    public final Map<String, String> sentCodes = new HashMap<>();
    /** Kept suggestions, each with its id, workshop_id, message and locale. */
    public final List<JSONObject> suggestions = new ArrayList<>();

    private static final class Session { String account, secret, code; boolean verified; }
    private static final class Workshop { String id, secret; }

    public WorkshopApi() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("workshop.keystore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(body) : new JSONObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            answer = route(exchange.getRequestMethod() + " " + path, request, auth == null ? null : auth.replaceFirst("^Bearer ", ""));
        } catch (Failure f) {
            status = f.status;
            answer = new JSONObject();
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject route(String call, JSONObject in, String token) throws Failure, JSONException {
        Session session = token == null ? null : sessions.get(token);
        switch (call) {
            case "POST auth/challenge": {
                if (!"google".equals(in.optString("provider"))) throw new Failure(422);
                String nonce = hex(32);
                nonces.add(nonce);
                return new JSONObject().put("nonce", nonce);
            }
            case "POST auth/login": {
                String nonce = in.getString("nonce");
                String[] parts = in.getString("id_token").split("\\.");
                JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
                if (!"google".equals(in.getString("provider")) || !nonces.remove(nonce) || !nonce.equals(claims.optString("nonce"))) throw new Failure(401);
                Session login = new Session();
                login.account = claims.getString("sub");
                Workshop workshop = workshops.get(login.account);
                boolean active = workshop != null && workshop.secret.equals(in.optString("device_secret"));
                if (active) login.secret = workshop.secret;
                String access = hex(24);
                sessions.put(access, login);
                return new JSONObject().put("access_token", access).put("device_active", active)
                        .put("workshop_id", workshop == null ? JSONObject.NULL : workshop.id);
            }
            case "POST phone/challenge": {
                if (session == null) throw new Failure(401);
                String phone = in.getString("phone");
                if (!phone.matches("\\+?[0-9 ]{6,20}")) throw new Failure(422);
                session.code = String.valueOf(100000 + random.nextInt(900000));
                session.verified = false;
                sentCodes.put(phone, session.code);
                return new JSONObject().put("sent", true);
            }
            case "POST phone/verify": {
                if (session == null) throw new Failure(401);
                if (session.code == null || !session.code.equals(in.getString("code"))) throw new Failure(422);
                session.code = null;
                session.verified = true;
                return new JSONObject().put("verified", true);
            }
            case "POST workshops":
            case "POST devices/transfer": {
                if (session == null) throw new Failure(401);
                if (!session.verified) throw new Failure(403);
                Workshop workshop = workshops.get(session.account);
                boolean transfer = call.endsWith("transfer");
                if (transfer == (workshop == null)) throw new Failure(transfer ? 404 : 409);
                if (in.optString("installation_id").isEmpty() || !"android".equals(in.optString("platform"))) throw new Failure(422);
                if (!transfer) {
                    workshop = new Workshop();
                    workshop.id = "W" + (workshops.size() + 1);
                    for (String field : FIELDS) if (in.optString(field).isBlank()) throw new Failure(422);
                    workshops.put(session.account, workshop);
                }
                workshop.secret = hex(32);
                Session device = new Session();
                device.account = session.account;
                device.secret = workshop.secret;
                String access = hex(24);
                sessions.put(access, device);
                return new JSONObject().put("workshop_id", workshop.id).put("access_token", access).put("device_secret", workshop.secret);
            }
            case "GET license":
                device(session);
                return new JSONObject().put("active", false).put("status", "inactive").put("can_export", false);
            case "POST suggestions": {
                Workshop workshop = device(session);
                String message = in.getString("message");
                if (message.isBlank() || message.length() > 2000) throw new Failure(422);
                JSONObject kept = new JSONObject().put("id", suggestions.size() + 1).put("workshop_id", workshop.id)
                        .put("message", message).put("locale", in.getString("locale"));
                suggestions.add(kept);
                return new JSONObject().put("id", kept.getInt("id"));
            }
            default: throw new Failure(404);
        }
    }

    /** The workshop whose active device holds this session, or 401. */
    private Workshop device(Session session) throws Failure {
        Workshop workshop = session == null ? null : workshops.get(session.account);
        if (workshop == null || !workshop.secret.equals(session.secret)) throw new Failure(401);
        return workshop;
    }

    private String hex(int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++) out.append(String.format("%02x", random.nextInt(256)));
        return out.toString();
    }

    @Override
    public void close() { server.stop(0); }

    private static final class Failure extends Exception {
        final int status;
        Failure(int status) { this.status = status; }
    }
}
