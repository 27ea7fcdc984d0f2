/*
 * Stand-in for Facebook's Graph servers: an HTTPS server on 127.0.0.1:443, which the JVM reaches as
 * graph.facebook.com through stubs/hosts. It answers from the users, friends and tokens in
 * stubs/graph-data.json and keeps the scores and posts that are posted. An unknown token gets
 * Graph's OAuth error.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphServer {
  /** Posted scores by user id. */
  public static final Map<String, String> scores = new ConcurrentHashMap<String, String>();
  /** Posted feed stories, each its parameters with the poster's id as "from". */
  public static final List<Map<String, String>> feed = new CopyOnWriteArrayList<Map<String, String>>();

  private static JSONObject users;
  private static HttpsServer server;

  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    users = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/graph-data.json")),
        StandardCharsets.UTF_8));
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/graph.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", GraphServer::handle);
    server.start();
  }

  private static void handle(HttpExchange exchange) {
    try {
      Map<String, String> params = new HashMap<String, String>();
      parse(exchange.getRequestURI().getRawQuery(), params);
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
        body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
      }
      parse(new String(body, StandardCharsets.UTF_8), params);
      Object answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
      int status = answer instanceof JSONObject && ((JSONObject) answer).has("error") ? 400 : 200;
      byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      exchange.sendResponseHeaders(status, out.length);
      exchange.getResponseBody().write(out);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      exchange.close();
    }
  }

  private static Object answer(String method, String path, Map<String, String> params)
      throws Exception {
    // Any token listed in graph-data.json is accepted with no check of expiry or granted scopes,
    // unlike Graph, where posting scores or feed stories needs the publish_actions permission.
    JSONObject user = users.optJSONObject(String.valueOf(params.get("access_token")));
    if (user == null) {
      return error("Invalid OAuth access token.", "OAuthException", 190);
    }
    String id = user.getString("id");
    if (method.equals("GET") && path.equals("/v2.2/me")) {
      JSONObject me = new JSONObject(user.toString());
      me.remove("friends");
      return me;
    }
    if (method.equals("GET") && path.equals("/v2.2/me/friends")) {
      return new JSONObject().put("data", user.getJSONArray("friends"));
    }
    if (method.equals("POST") && path.equals("/v2.2/me/scores")) {
      scores.put(id, params.get("score"));
      return new JSONObject().put("success", true);
    }
    if (method.equals("POST") && path.equals("/v2.2/me/feed")) {
      params.put("from", id);
      feed.add(params);
      return new JSONObject().put("id", id + "_" + feed.size());
    }
    // Any numeric id gets every posted score as a bare JSON array of fbid, first_name and
    // highscore, whereas Graph's /{app-id}/scores answers with an object whose data array holds
    // user and score fields.
    if (method.equals("GET") && path.matches("/\\d+/scores")) {
      JSONArray all = new JSONArray();
      for (Iterator<String> tokens = users.keys(); tokens.hasNext();) {
        JSONObject scorer = users.getJSONObject(tokens.next());
        String score = scores.get(scorer.getString("id"));
        if (score != null) {
          all.put(new JSONObject().put("fbid", scorer.getString("id"))
              .put("first_name", scorer.getString("first_name")).put("highscore", score));
        }
      }
      return all;
    }
    return error("Unknown path components: " + path, "GraphMethodException", 100);
  }

  private static JSONObject error(String message, String type, int code) throws Exception {
    return new JSONObject().put("error",
        new JSONObject().put("message", message).put("type", type).put("code", code));
  }

  private static void parse(String query, Map<String, String> params) {
    if (query == null || query.isEmpty()) {
      return;
    }
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
  }
}
