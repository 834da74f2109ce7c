/*
 * A stand-in for the registration server, which can't be had here: a small HTTPS server that does its work on
 * this machine. It takes the app's POST to https://api.registration-service.example/auth/doregister.php on
 * 127.0.0.1:443, keeps the users it registers (in memory, for as long as it runs) and answers from what it is sent:
 * {"code":"200"} for a new user, "504" when the e-mail is already registered, "506" when the data is refused and
 * "400" for a request that is not a system_register. Its certificate is the self-signed one in
 * stubs/registration-service.p12 (password changeit), which names that host.
 *
 * By hand, from the project's root (as root, for port 443): java stubs/registration/RegistrationServer.java
 */
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistrationServer {

    /** The fields without which a user is not registered. */
    private static final String[] REQUIRED = {"name", "surname", "city", "sex", "role", "usr", "bdate", "mobile", "pwd", "pwd_confirm", "appid"};

    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private RegistrationServer(HttpsServer server) {
        this.server = server;
    }

    /**
     * Starts the server on 127.0.0.1:443.
     */
    public static RegistrationServer start(String keystore, char[] password) throws Exception {
        HttpsServer https = listen(keystore, password);
        RegistrationServer registration = new RegistrationServer(https);
        https.createContext("/auth/doregister.php", registration::handle);
        https.start();
        return registration;
    }

    /**
     * An HTTPS server on 127.0.0.1:443, not yet started, with the key and certificate of the PKCS12 keystore.
     */
    public static HttpsServer listen(String keystore, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return https;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What the user of this e-mail was registered with; null for none.
     */
    public Map<String, String> user(String email) {
        return users.get(email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String code = register(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] answer = ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Registers the user that the parameters describe and answers its code.
     */
    String register(Map<String, String> params) {
        if (!"system_register".equals(params.get("request_type"))) {
            return "400";
        }
        for (String field : REQUIRED) {
            if (params.getOrDefault(field, "").trim().isEmpty()) {
                return "506";
            }
        }
        if (!params.get("pwd").equals(params.get("pwd_confirm"))
                || !"1".equals(params.get("terms_condition"))
                || ("Ristoratore".equals(params.get("role")) && !params.getOrDefault("tax_number", "").matches("\\d{11}"))) {
            return "506";
        }
        return users.putIfAbsent(params.get("usr"), params) == null ? "200" : "504";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        start("stubs/registration-service.p12", "changeit".toCharArray());
        System.out.println("Registration stand-in listening on https://127.0.0.1:443/auth/doregister.php");
    }
}
