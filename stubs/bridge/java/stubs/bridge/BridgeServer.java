/*
 * A STAND-IN for the bridge web service the app talks to, not the real service. It serves the rows
 * of seed.json (stubs/bridge/resources/stubs/bridge/) on 127.0.0.1, over HTTP and over HTTPS with a
 * self-signed certificate for 127.0.0.1 made with the JDK's keytool at start. The app's bridge URL
 * is httpUrl() or httpsUrl(). Every answer is computed from the rows and the request:
 *  - GET  <base><Resource>?FIELD=value&_fieldsel=A,B  rows whose fields equal every parameter, with
 *    only the selected fields, each carrying its resource's meta object (_scope is ignored);
 *  - GET  <base>Language  [{"ISO639-1": ...}] of the authenticated user;
 *  - PUT  <base><Resource>/<key values>  or  <base><Resource>/IgnoreKeys  (keys then taken from the
 *    body) sets the body's fields on the row with those keys: 200 with the row, 404 when none;
 *  - HTTP Basic auth of a Users row (USERNAME in any case, PASSWORD exact), else 401. A path whose
 *    first segment is no resource answers 404 before auth; the bare base URL without auth gets 401.
 * Run: java -cp <classes>:<resources>:gson-2.8.5.jar stubs.bridge.BridgeServer [httpPort] [httpsPort]
 */
package stubs.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BridgeServer {

  private static final String PASSWORD = "stand-in";

  /** Resource name -> {"meta": {"resource": NAME, "keys": [...]}, "rows": [...]}, from the seed. */
  private final JsonObject resources;

  private HttpServer http;
  private HttpsServer https;
  private ExecutorService pool;

  private BridgeServer() throws IOException {
    try (Reader in = new InputStreamReader(BridgeServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
      resources = new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("resources");
    }
  }

  /** Starts both listeners on 127.0.0.1; a port of 0 takes any free port. */
  public static BridgeServer start(int httpPort, int httpsPort) throws IOException {
    BridgeServer bridge = new BridgeServer();
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    bridge.pool = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "bridge-stand-in");
      thread.setDaemon(true);
      return thread;
    });
    bridge.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
    bridge.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
    bridge.https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
    for (HttpServer server : new HttpServer[] {bridge.http, bridge.https}) {
      server.createContext("/", bridge::handle);
      server.setExecutor(bridge.pool);
      server.start();
    }
    return bridge;
  }

  public int httpPort() {
    return http.getAddress().getPort();
  }

  public int httpsPort() {
    return https.getAddress().getPort();
  }

  public String httpUrl() {
    return "http://127.0.0.1:" + httpPort() + "/";
  }

  public String httpsUrl() {
    return "https://127.0.0.1:" + httpsPort() + "/";
  }

  public void stop() {
    http.stop(0);
    https.stop(0);
    pool.shutdownNow();
  }

  /** The rows the stand-in holds now for a resource (the live array, so PUTs show in it). */
  public JsonArray rows(String resource) {
    return resources.getAsJsonObject(resource).getAsJsonArray("rows");
  }

  public static void main(String[] args) throws IOException {
    BridgeServer bridge = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
        args.length > 1 ? Integer.parseInt(args[1]) : 8443);
    System.out.println("Bridge stand-in (not the real bridge web service) is listening on:");
    System.out.println(bridge.httpUrl());
    System.out.println(bridge.httpsUrl());
  }

  /** Makes a key pair and a self-signed certificate for 127.0.0.1 with keytool, in a temp keystore. */
  private static SSLContext selfSignedContext() throws IOException {
    File keyStoreFile = File.createTempFile("bridge-stand-in", ".p12");
    keyStoreFile.delete();
    File keytool = new File(System.getProperty("java.home"), "bin/keytool");
    try {
      Process process = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool",
          "-genkeypair", "-alias", "bridge", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
          "-dname", "CN=127.0.0.1, O=Bridge stand-in", "-ext", "SAN=IP:127.0.0.1",
          "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
          "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) {
        throw new IOException("keytool failed: " + output);
      }
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keyStoreFile)) {
        keyStore.load(in, PASSWORD.toCharArray());
      }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keyStore, PASSWORD.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers.getKeyManagers(), null, null);
      return context;
    } catch (GeneralSecurityException | InterruptedException e) {
      throw new IOException(e);
    } finally {
      keyStoreFile.delete();
    }
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      List<String> path = new ArrayList<String>();
      for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
        if (!segment.isEmpty()) {
          path.add(decode(segment));
        }
      }
      String name = path.isEmpty() ? "" : path.get(0);
      if (!name.isEmpty() && !name.equals("Language") && !resources.has(name)) {
        send(exchange, 404, null);
        return;
      }
      JsonObject user = authenticatedUser(exchange.getRequestHeaders().getFirst("Authorization"));
      if (user == null) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"bridge\"");
        send(exchange, 401, null);
        return;
      }
      String method = exchange.getRequestMethod();
      if (method.equals("GET") && path.size() <= 1) {
        send(exchange, 200, get(name, user, query(exchange.getRequestURI().getRawQuery())));
      } else if (method.equals("PUT") && path.size() > 1 && resources.has(name)) {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject row = put(name, path.subList(1, path.size()), new JsonParser().parse(body).getAsJsonObject());
        send(exchange, row == null ? 404 : 200, row);
      } else {
        send(exchange, method.equals("GET") ? 404 : 405, null);
      }
    } catch (RuntimeException e) {
      send(exchange, 400, null);
    } finally {
      exchange.close();
    }
  }

  /** The Users row whose USERNAME (any case) and PASSWORD the Basic header gives, or null. */
  private JsonObject authenticatedUser(String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    String pair;
    try {
      pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = pair.indexOf(':');
    for (JsonElement element : rows("Users")) {
      JsonObject user = element.getAsJsonObject();
      if (colon >= 0 && text(user.get("USERNAME")).equalsIgnoreCase(pair.substring(0, colon))
          && text(user.get("PASSWORD")).equals(pair.substring(colon + 1))) {
        return user;
      }
    }
    return null;
  }

  private JsonArray get(String name, JsonObject user, Map<String, String> query) {
    JsonArray result = new JsonArray();
    if (name.isEmpty()) {
      for (String resource : resources.keySet()) {
        result.add(resource);
      }
    } else if (name.equals("Language")) {
      JsonObject language = new JsonObject();
      language.add("ISO639-1", user.get("ISO639-1"));
      result.add(language);
    } else {
      String fieldsel = query.remove("_fieldsel");
      query.remove("_scope");
      List<String> fields = fieldsel == null ? null : Arrays.asList(fieldsel.split(","));
      for (JsonElement element : rows(name)) {
        JsonObject row = element.getAsJsonObject();
        boolean match = true;
        for (Map.Entry<String, String> parameter : query.entrySet()) {
          match &= row.has(parameter.getKey()) && text(row.get(parameter.getKey())).equals(parameter.getValue());
        }
        if (match) {
          result.add(withMeta(name, row, fields));
        }
      }
    }
    return result;
  }

  /** Finds the row by the key values of the path, or by the body's key fields for IgnoreKeys. */
  private JsonObject put(String name, List<String> keyValues, JsonObject body) {
    JsonArray keys = resources.getAsJsonObject(name).getAsJsonObject("meta").getAsJsonArray("keys");
    boolean ignoreKeys = keyValues.size() == 1 && keyValues.get(0).equals("IgnoreKeys");
    if (!ignoreKeys && keyValues.size() != keys.size()) {
      return null;
    }
    for (JsonElement element : rows(name)) {
      JsonObject row = element.getAsJsonObject();
      boolean match = true;
      for (int i = 0; i < keys.size(); i++) {
        String key = keys.get(i).getAsString();
        JsonElement wanted = ignoreKeys ? body.get(key) : new JsonPrimitive(keyValues.get(i));
        match &= wanted != null && row.has(key) && text(row.get(key)).equals(text(wanted));
      }
      if (match) {
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
          if (!field.getKey().equals("meta")) {
            row.add(field.getKey(), field.getValue());
          }
        }
        return withMeta(name, row, null);
      }
    }
    return null;
  }

  /** A copy of the row with only the given fields (all when null) and the resource's meta. */
  private JsonObject withMeta(String name, JsonObject row, List<String> fields) {
    JsonObject out = new JsonObject();
    for (Map.Entry<String, JsonElement> field : row.entrySet()) {
      if (fields == null || fields.contains(field.getKey())) {
        out.add(field.getKey(), field.getValue());
      }
    }
    out.add("meta", resources.getAsJsonObject(name).get("meta"));
    return out;
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> parameters = new LinkedHashMap<String, String>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int equals = pair.indexOf('=');
        if (!pair.isEmpty()) {
          parameters.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
              equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
      }
    }
    return parameters;
  }

  /** Percent-decoding only: the app encodes with Uri.encode, so a '+' is a plus sign. */
  private static String decode(String text) {
    return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  private static String text(JsonElement value) {
    return value.isJsonPrimitive() ? value.getAsString() : value.toString();
  }

  private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      exchange.getResponseBody().write(bytes);
    }
  }
}
