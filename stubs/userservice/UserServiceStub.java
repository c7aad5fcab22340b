/*
 * Stand-in for the app's user service, which can't be had here. It is an HTTPS server in the JDK
 * on a free loopback port, written from what the SDK's requests send and read, and started and
 * stopped in-process by the README's example and the tests. It is not in the SDK's jar.
 *
 * A request is a POST of {"data": base64 of the AES/ECB/PKCS5Padding-encrypted payload JSON}.
 * The answer is HTTP 200 with {"code":200,"data": the same encoding of {"user": {...},
 * "remote_config": {...}}}, or {"code": N, "message": "..."} on a refusal. Users live in memory.
 * Its TLS key comes from SSLContext.getDefault(): stubs/user.localhost.p12, named by the build.
 */
package userservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class UserServiceStub {
    private static final byte[] KEY = "AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8);
    private static final String PREFIX = "/user-api/v2/user/";

    private final HttpsServer server;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Every decoded payload, in the order it arrived. */
    public final List<JSONObject> payloads = Collections.synchronizedList(new ArrayList<>());

    private UserServiceStub() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(PREFIX, this::handle);
    }

    public static UserServiceStub start() throws Exception {
        UserServiceStub service = new UserServiceStub();
        service.server.start();
        return service;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject payload = new JSONObject(crypt(Cipher.DECRYPT_MODE, new JSONObject(body).getString("data")));
            payloads.add(payload);

            String route = exchange.getRequestURI().getPath().substring(PREFIX.length());
            JSONObject user;
            if (route.equals("sign-in")) {
                user = new JSONObject().put("user_id", UUID.randomUUID().toString());
                users.put(user.getString("user_id"), user);
            } else {
                user = users.get(route.startsWith("login/") ? route.substring("login/".length()) : route);
            }

            if (user == null) {
                answer.put("code", 20000).put("message", "unknown user");
            } else {
                for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("user_id")) user.put(key, payload.get(key));
                }
                JSONObject remoteConfig = new JSONObject()
                        .put("bundle_id", exchange.getRequestHeaders().getFirst("Bundle-Id"))
                        .put("client_version", exchange.getRequestHeaders().getFirst("Client-Version"));
                JSONObject data = new JSONObject().put("user", user).put("remote_config", remoteConfig);
                answer.put("code", 200).put("data", crypt(Cipher.ENCRYPT_MODE, data.toString()));
            }
        } catch (Exception e) {
            answer = new JSONObject(Map.of("code", 400, "message", "bad request: " + e));
        }

        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** AES/ECB/PKCS5Padding with the SDK's key; base64 text on the wire. */
    private static String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
