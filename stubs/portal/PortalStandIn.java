/*
 * Stand-in for the job portal's server, which can't be had here: an HTTP server on 127.0.0.1 with the
 * accounts it is given, keeping each form it is sent in requests. The login redirects to
 * m-user-jobseeker.php with a session cookie when password_hmac is the MD5 of the account's password,
 * else to m-log_fail.php; the device registration (Constants.BASE_URL + "/register") answers 200; any
 * other path 404. Tests and runs point LoginActivity.LOGIN_URL and Constants.BASE_URL at url().
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalStandIn {
    public static final String LOGIN_PATH = "/app/m-zalogovani-android";
    public static final String REGISTER_PATH = "/system/mobile//register";

    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> mAccounts;
    private final HttpServer mServer;

    public PortalStandIn(Map<String, String> accounts) throws IOException {
        mAccounts = accounts;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        requests.add(form);
        int status = 404;
        if (post && path.equals(LOGIN_PATH)) {
            String password = mAccounts.get(form.get("login"));
            if (password != null && md5(password).equals(form.get("password_hmac"))) {
                exchange.getResponseHeaders().add("Location", "m-user-jobseeker.php");
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + UUID.randomUUID() + "; path=/");
            } else {
                exchange.getResponseHeaders().add("Location", "m-log_fail.php");
            }
            status = 302;
        } else if (post && path.equals(REGISTER_PATH)) {
            status = 200;
        }
        byte[] body = (status == 200 ? "OK" : "").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
