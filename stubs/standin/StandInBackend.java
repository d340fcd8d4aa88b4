// Stand-in for the app's backend server (content, device profile and service-area services),
// which can't be had here. It serves the same HTTPS protocol from an in-memory data set.
//
// Certificate (generated once; the server loads the keystore from the classpath resource
// standin/backend.p12, else from the file stubs/standin/backend.p12 under the working dir):
//   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -dname "CN=localhost" \
//       -ext "SAN=dns:localhost,ip:127.0.0.1" -validity 36500 \
//       -keystore stubs/standin/backend.p12 -storetype PKCS12 -storepass standin -keypass standin
//   keytool -exportcert -rfc -alias standin -keystore stubs/standin/backend.p12 -storetype PKCS12 \
//       -storepass standin -file src/main/assets/certificates/standin.crt
package standin;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import standin.MiniHttp.Request;
import standin.MiniHttp.Response;

/**
 * In-memory backend: service areas, per-provider content (incidents, alerts, topics), device
 * profiles with subscriptions over HTTPS, and topic images on a second, plain-HTTP port. All
 * state starts from a JSON data file (see example-data.json) and lives in memory.
 */
public final class StandInBackend {

   /** Receives the test pushes of POST device/testalert/{id} and the alert pushes of pushIncident. */
   public interface PushSender { void send(String handle, Map<String, String> data); }

   private static final class Device { Map<String, Object> json; String etag; Long lastTestAlert; }

   /** By default the push goes through the push-service stand-in to the app holding the handle. */
   public volatile PushSender pushSender = FirebaseMessaging::send;

   private final List<Map<String, Object>> areas = new ArrayList<>(), incidents = new ArrayList<>(), topics = new ArrayList<>();
   private final Map<String, byte[]> images = new HashMap<>();
   private final Map<String, Device> devices = new HashMap<>();
   private final Map<String, List<String>> acks = new HashMap<>();
   private final List<String> responses = new ArrayList<>();
   private final long defaultExpires = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
   private long etagCounter;
   private Runnable pendingPush;
   private volatile int failStatus;
   private MiniHttp https, http;
   private static volatile SSLContext tls;

   private StandInBackend(String data) {
      Map<String, Object> root = Json.map(Json.parse(data));
      if (root == null) throw new IllegalArgumentException("data must be a JSON object");
      for (Object o : Json.list(root.get("service_areas"))) areas.add(Json.map(o));
      for (Object o : Json.list(root.get("incidents"))) incidents.add(Json.map(o));
      for (Object o : Json.list(root.get("topics"))) {
         topics.add(Json.map(o));
         for (Object i : Json.list(Json.map(o).get("incidents"))) Json.map(i).putIfAbsent("provider_id", Json.map(o).get("provider_id"));
      }
      Map<String, Object> imgs = Json.map(root.get("images"));
      if (imgs != null) imgs.forEach((k, v) -> images.put(k, Base64.getMimeDecoder().decode(Json.str(v))));
      for (Object o : Json.list(root.get("devices"))) {
         Map<String, Object> dev = checkedDevice(Json.map(Json.map(o).get("device")));
         if (dev == null) throw new IllegalArgumentException("bad device entry " + o);
         Device d = new Device();
         update(d, dev);
         devices.put(Json.str(Json.map(o).get("device_id")), d);
      }
   }

   // ---------------------------------------------------------------- control API

   public static StandInBackend start(File dataFile) throws IOException { return start(Files.readString(dataFile.toPath()), 0, 0); }

   public static StandInBackend start(String json) throws IOException { return start(json, 0, 0); }

   /** Starts on the given ports (0 = any free port), bound to the loopback address. */
   public static StandInBackend start(String json, int httpsPort, int imagePort) throws IOException {
      StandInBackend b = new StandInBackend(json);
      InetAddress loopback = InetAddress.getLoopbackAddress();
      tls = sslContext(); // fails early on a missing keystore
      b.https = new MiniHttp(new ServerSocket(httpsPort, 50, loopback), StandInBackend::toTls, b::handle, "standin-https");
      b.http = new MiniHttp(new ServerSocket(imagePort, 50, loopback), s -> s, b::image, "standin-images");
      return b;
   }

   /** args: data file [httpsPort [imagePort]]; prints the base URL and keeps running. */
   public static void main(String[] args) throws Exception {
      if (args.length < 1) {
         System.err.println("usage: java standin.StandInBackend <data.json> [httpsPort [imagePort]]");
         System.exit(2);
      }
      StandInBackend b = start(Files.readString(new File(args[0]).toPath()),
            args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
      System.out.println(b.baseUrl());
      System.out.println("images: http://localhost:" + b.imagePort() + "/images/");
      Thread.currentThread().join();
   }

   public int port() { return https.port(); }

   public int imagePort() { return http.port(); }

   public String baseUrl() { return "https://localhost:" + port() + "/"; }

   public void stop() { https.close(); http.close(); }

   /** Answers every request (both ports) with this status and no body, until failWith(0). */
   public void failWith(int status) { failStatus = status; }

   /** Removes the incident from the area content and from every topic; false if there was none. */
   public synchronized boolean removeIncident(String id) {
      boolean removed = incidents.removeIf(i -> id.equals(Json.str(i.get("id"))));
      for (Map<String, Object> t : topics) removed |= Json.list(t.get("incidents")).removeIf(i -> id.equals(Json.str(Json.map(i).get("id"))));
      return removed;
   }

   /** Adds, or replaces by id, an area incident {"id","alerts":[alert JSON…]} of the provider. */
   public synchronized void addIncident(String providerId, String incidentJson) {
      Map<String, Object> inc = Json.map(Json.parse(incidentJson));
      if (inc == null || inc.get("id") == null) throw new IllegalArgumentException("incident needs an id");
      inc.put("provider_id", providerId);
      incidents.removeIf(i -> Json.str(inc.get("id")).equals(Json.str(i.get("id"))) && providerId.equals(i.get("provider_id")));
      incidents.add(inc);
   }

   /**
    * An incident arrives as the real backend gets one: it is added for the provider (as addIncident
    * does, or to the topic's incidents when topicId is given), and each of its alerts is pushed
    * through pushSender to the handle of every device that has a place (an enabled subscription
    * with a point) inside the alert's area, naming that place as "sub", or that follows the topic
    * (an enabled topic subscription), naming the topic. "critical" pushes sound the alarm. Returns the number of pushes sent.
    */
   public int pushIncident(String providerId, String topicId, String incidentJson, boolean critical) {
      List<String[]> pushes = new ArrayList<>();
      Map<String, Object> inc;
      synchronized (this) {
         if (topicId == null) {
            addIncident(providerId, incidentJson);
            inc = findIncident(providerId, Json.str(Json.map(Json.parse(incidentJson)).get("id")));
         } else {
            inc = Json.map(Json.parse(incidentJson));
            Map<String, Object> topic = null;
            for (Map<String, Object> t : topics) if (topicId.equals(Json.str(t.get("id"))) && providerId.equals(t.get("provider_id"))) topic = t;
            if (topic == null || inc == null || inc.get("id") == null) throw new IllegalArgumentException("no topic " + topicId + " or incident without id");
            inc.put("provider_id", providerId);
            List<Object> list = Json.list(topic.get("incidents"));
            list.removeIf(i -> Json.str(inc.get("id")).equals(Json.str(Json.map(i).get("id"))));
            list.add(inc);
            topic.put("incidents", list);
         }
         for (Object a : Json.list(inc.get("alerts"))) {
            Map<String, Object> alert = Json.map(a);
            String gcm = Json.write(Json.obj("alert", alert.getOrDefault("headline", ""), "sound", critical ? "alarm" : "default", "critical", critical ? 1 : 0));
            for (Device d : devices.values()) {
               String handle = Json.str(d.json.get("handle"));
               if (handle == null || handle.isEmpty()) continue;
               for (Object o : Json.list(d.json.get("subscriptions"))) {
                  Map<String, Object> sub = Json.map(o);
                  List<Object> point = Json.list(Json.map(sub.get("geometry")) == null ? null : Json.map(sub.get("geometry")).get("coordinates"));
                  boolean enabled = Boolean.TRUE.equals(sub.get("enabled"));
                  boolean follows = topicId != null && enabled && topicId.equals(Json.str(sub.get("topic_id")));
                  boolean inside = topicId == null && enabled && point.size() == 2
                        && contains(Json.map(alert.get("geometry")), ((Number) point.get(0)).doubleValue(), ((Number) point.get(1)).doubleValue());
                  if (!follows && !inside) continue;
                  pushes.add(new String[] {handle, gcm, Json.write(Json.obj("alert", alert.get("id"), "incident", inc.get("id"), "provider", providerId,
                        follows ? "topic" : "sub", follows ? topicId : sub.get("id")))});
                  break;
               }
            }
         }
      }
      PushSender sender = pushSender;
      for (String[] push : pushes) {
         Map<String, String> data = new LinkedHashMap<>();
         data.put("gcm", push[1]);
         data.put("kwrn", push[2]);
         sender.send(push[0], data);
      }
      return pushes.size();
   }

   /** Whether a Polygon or MultiPolygon geometry holds the point: inside an outer ring and in none of its holes. */
   private static boolean contains(Map<String, Object> geometry, double lng, double lat) {
      if (geometry == null) return false;
      List<Object> polygons = Json.list(geometry.get("coordinates"));
      if ("Polygon".equals(geometry.get("type"))) polygons = List.of(polygons);
      else if (!"MultiPolygon".equals(geometry.get("type"))) return false;
      for (Object polygon : polygons) {
         List<Object> rings = Json.list(polygon);
         boolean inside = !rings.isEmpty() && inRing(Json.list(rings.get(0)), lng, lat);
         for (int i = 1; inside && i < rings.size(); i++) inside = !inRing(Json.list(rings.get(i)), lng, lat);
         if (inside) return true;
      }
      return false;
   }

   /** Even-odd rule: a ray from the point eastwards crosses the ring's edges an odd number of times. */
   private static boolean inRing(List<Object> ring, double lng, double lat) {
      boolean inside = false;
      for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
         List<Object> a = Json.list(ring.get(i)), b = Json.list(ring.get(j));
         double ax = ((Number) a.get(0)).doubleValue(), ay = ((Number) a.get(1)).doubleValue();
         double bx = ((Number) b.get(0)).doubleValue(), by = ((Number) b.get(1)).doubleValue();
         if ((ay > lat) != (by > lat) && lng < (bx - ax) * (lat - ay) / (by - ay) + ax) inside = !inside;
      }
      return inside;
   }

   /** The device's current JSON, or null when unknown. */
   public synchronized String deviceJson(String deviceId) {
      Device d = devices.get(deviceId);
      return d == null ? null : Json.write(d.json);
   }

   /** Ids of the alerts the device acknowledged, in order. */
   public synchronized List<String> acknowledged(String deviceId) { return new ArrayList<>(acks.getOrDefault(deviceId, List.of())); }

   /** Bodies of POST content/{pid}/response calls (reports) and of the surveys' answers posted to an alert's response path, in order. */
   public synchronized List<String> responses() { return new ArrayList<>(responses); }

   /**
    * Server-side TLS over an accepted socket, from the provider that is first right now: the JDK's
    * on a plain JVM, Conscrypt once Robolectric has put it first (the JDK's own TLS fails when its
    * crypto comes from Conscrypt, and the server may be started before Robolectric inserts it).
    */
   private static Socket toTls(Socket plain) throws IOException {
      SSLContext ctx = tls;
      if (ctx.getProvider() != Security.getProviders("SSLContext.TLS")[0]) tls = ctx = sslContext();
      SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
      s.setUseClientMode(false);
      return s;
   }

   private static SSLContext sslContext() throws IOException {
      InputStream res = StandInBackend.class.getClassLoader().getResourceAsStream("standin/backend.p12");
      try (InputStream in = res != null ? res : new FileInputStream("stubs/standin/backend.p12")) {
         char[] password = "standin".toCharArray();
         KeyStore ks = KeyStore.getInstance("PKCS12");
         ks.load(in, password);
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(ks, password);
         SSLContext ctx = SSLContext.getInstance("TLS");
         ctx.init(kmf.getKeyManagers(), null, null);
         return ctx;
      } catch (GeneralSecurityException e) {
         throw new IOException("cannot set up TLS", e);
      }
   }

   // ---------------------------------------------------------------- routing

   private Response handle(Request r) {
      Response resp;
      Runnable push;
      synchronized (this) {
         resp = failStatus != 0 ? Response.empty(failStatus) : route(r, segments(r.path));
         push = pendingPush;
         pendingPush = null;
      }
      if (push != null) push.run(); // outside the lock, but before the client sees the answer
      String accept = r.header("Accept");
      if (resp.body.length > 0) resp.header("Content-Type", accept != null && accept.contains("json") ? accept : "application/json");
      return resp;
   }

   private Response image(Request r) {
      String[] p = segments(r.path);
      if (failStatus != 0) return Response.empty(failStatus);
      byte[] img = p.length == 2 && p[0].equals("images") && (r.method.equals("GET") || r.method.equals("HEAD")) ? images.get(p[1]) : null;
      if (img == null) return Response.empty(404);
      return new Response(200, img).header("Content-Type", p[1].endsWith(".png") ? "image/png" : p[1].matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream");
   }

   private static String[] segments(String path) {
      int q = path.indexOf('?');
      return (q < 0 ? path : path.substring(0, q)).replaceAll("^/+|/+$", "").split("/+");
   }

   private Response route(Request r, String[] p) {
      switch (p[0]) {
         case "service_areas": return r.method.equals("GET") ? serviceAreas(r, p) : Response.empty(404);
         case "content": return p.length > 2 ? content(r, p[1], p) : Response.empty(404);
         case "device": return device(r, p);
         default: return Response.empty(404);
      }
   }

   /** 304 when If-None-Match equals the ETag, else 200 with the JSON; the ETag is a hash of the served text unless given. */
   private static Response conditional(Request r, String json, String etag) {
      if (etag == null) etag = Json.etag(json);
      return etag.equals(r.header("If-None-Match")) ? Response.empty(304).header("ETag", etag) : Response.json(200, json, etag);
   }

   // ---------------------------------------------------------------- service areas

   private Response serviceAreas(Request r, String[] p) {
      if (p.length == 1) {
         List<Object> index = new ArrayList<>();
         for (Map<String, Object> a : areas) {
            List<Object> geometries = new ArrayList<>();
            for (Object f : Json.list(a.get("areas"))) geometries.add(Json.map(f).get("geometry"));
            index.add(Json.obj("provider_id", a.get("provider_id"), "etag", Json.etag(areaJson(a)), "bbox", Json.bbox(geometries)));
         }
         return conditional(r, Json.write(Json.obj("service_areas", index)), null);
      }
      if (p.length == 3 && p[1].equals("infos")) {
         for (Map<String, Object> a : areas) {
            for (Object info : Json.list(a.get("infos"))) if (p[2].equals(Json.str(Json.map(info).get("id")))) return conditional(r, Json.write(info), null);
         }
         return Response.empty(404);
      }
      Map<String, Object> area = null;
      for (Map<String, Object> a : areas) if (p[1].equals(a.get("provider_id"))) area = a;
      if (area == null) return Response.empty(404);
      if (p.length == 2) return conditional(r, areaJson(area), null);
      if (p.length > 3 || !p[2].equals("infos")) return Response.empty(404);
      List<Object> infos = new ArrayList<>();
      for (Object info : Json.list(area.get("infos"))) infos.add(Json.obj("id", Json.map(info).get("id"), "etag", Json.etag(Json.write(info))));
      return conditional(r, Json.write(Json.obj("infos", infos)), null);
   }

   private String areaJson(Map<String, Object> a) {
      List<Object> features = new ArrayList<>();
      for (Object o : Json.list(a.get("areas"))) {
         Map<String, Object> f = Json.map(o);
         features.add(Json.obj("id", f.get("id"), "properties", Json.obj("priority", f.get("priority"), "shorthand", f.get("shorthand"),
               "longhand", f.get("longhand"), "type", f.get("type")), "geometry", f.get("geometry")));
      }
      Map<String, Object> props = Json.obj("shorthand", a.get("shorthand"), "longhand", a.get("longhand"),
            "url", "https://localhost:" + port() + "/content/" + a.get("provider_id"),
            "area_infos_available", Boolean.TRUE.equals(a.get("area_infos_available")));
      return Json.write(Json.obj("service_area", Json.obj("properties", props, "features", features)));
   }

   // ---------------------------------------------------------------- content (p = ["content", pid, ...])

   private Response content(Request r, String pid, String[] p) {
      String m = r.method;
      if (p.length == 3 && p[2].equals("response") && m.equals("POST")) {
         responses.add(r.body);
         return Response.empty(204);
      }
      if (p[2].equals("incidents")) {
         if (p.length == 3 && m.equals("GET")) {
            List<Object> index = new ArrayList<>();
            for (Map<String, Object> inc : incidents) if (pid.equals(inc.get("provider_id"))) index.add(incidentEntry(inc, false));
            return index.isEmpty() ? Response.empty(204) : conditional(r, Json.write(Json.obj("incidents", index)), null);
         }
         Map<String, Object> inc = findIncident(pid, p[3]), alert = null;
         for (Object a : inc == null || p.length < 5 ? List.of() : Json.list(inc.get("alerts"))) {
            if (p[4].equals(Json.str(Json.map(a).get("id")))) alert = Json.map(a);
         }
         if (p.length == 4 && m.equals("GET")) {
            return inc == null ? Response.empty(404) : conditional(r, Json.write(Json.obj("id", inc.get("id"), "alerts", alertIds(inc))), Json.etag(Json.write(inc)));
         }
         if (p.length == 5 && m.equals("GET")) return alert == null ? Response.empty(404) : conditional(r, Json.write(alert), null);
         if (p.length == 6 && p[5].equals("response") && m.equals("POST")) {
            if (alert == null) return Response.empty(404);
            // the body's action tells an acknowledgement from a survey's answers
            Map<String, Object> body = Json.parseObject(r.body);
            String action = body == null ? null : Json.str(body.get("action"));
            if ("acknowledge".equals(action)) {
               acks.computeIfAbsent(r.header("X-KWRN-Device-ID"), k -> new ArrayList<>()).add(p[4]);
            } else if ("send".equals(action)) {
               responses.add(r.body);
            } else {
               return Response.empty(400);
            }
            return Response.empty(204);
         }
      } else if (p[2].equals("topics") && p.length >= 4 && m.equals("GET")) {
         Map<String, Object> topic = null;
         for (Map<String, Object> t : topics) if (pid.equals(t.get("provider_id")) && p[3].equals(Json.str(t.get("id")))) topic = t;
         if (topic == null) return Response.empty(410);
         String token = Json.str(topic.get("token"));
         if (token != null && !token.equals(r.header("X-KWRN-Topic-Token"))) return Response.empty(403);
         if (p.length == 4) {
            List<Object> list = new ArrayList<>();
            for (Object inc : Json.list(topic.get("incidents"))) list.add(incidentEntry(Json.map(inc), true));
            return conditional(r, Json.write(Json.obj("incidents", list)), null);
         }
         if (p.length == 5 && p[4].equals("description")) return conditional(r, Json.write(description(topic)), null);
      }
      return Response.empty(404);
   }

   /** Area incidents first, then the provider's topic incidents. */
   private Map<String, Object> findIncident(String pid, String id) {
      for (Map<String, Object> inc : incidents) if (pid.equals(inc.get("provider_id")) && id.equals(Json.str(inc.get("id")))) return inc;
      for (Map<String, Object> t : topics) {
         for (Object inc : pid.equals(t.get("provider_id")) ? Json.list(t.get("incidents")) : List.of()) {
            if (id.equals(Json.str(Json.map(inc).get("id")))) return Json.map(inc);
         }
      }
      return null;
   }

   private static List<Object> alertIds(Map<String, Object> inc) {
      List<Object> ids = new ArrayList<>();
      for (Object a : Json.list(inc.get("alerts"))) ids.add(Json.map(a).get("id"));
      return ids;
   }

   /** Index entry (etag = hash of the whole stored incident, alerts included) or topic entry (alert ids). */
   private static Map<String, Object> incidentEntry(Map<String, Object> inc, boolean forTopic) {
      List<Object> geometries = new ArrayList<>();
      for (Object a : Json.list(inc.get("alerts"))) geometries.add(Json.map(a).get("geometry"));
      return Json.obj("id", inc.get("id"), forTopic ? "alerts" : "etag", forTopic ? alertIds(inc) : Json.etag(Json.write(inc)),
            "bbox", Json.bbox(geometries), "provider_id", inc.get("provider_id"));
   }

   private Map<String, Object> description(Map<String, Object> topic) {
      Map<String, Object> d = Json.map(topic.get("description"));
      if (d == null) d = new LinkedHashMap<>();
      Map<String, Object> out = Json.obj("id", topic.get("id"), "provider_id", topic.get("provider_id"),
            "label", d.getOrDefault("label", ""), "sublabel", d.getOrDefault("sublabel", ""), "description", d.getOrDefault("description", ""),
            "language", d.getOrDefault("language", "de"), "web", d.getOrDefault("web", ""), "expires", d.getOrDefault("expires", defaultExpires));
      d.forEach(out::putIfAbsent);
      for (String key : new String[] {"icon", "background"}) {
         String url = "http://localhost:" + imagePort() + "/images/" + d.get(key);
         if (d.get(key) != null) out.put(key, Json.obj("1x", url, "2x", url, "3x", url));
      }
      return out;
   }

   // ---------------------------------------------------------------- device profile (p = ["device", ...])

   private Response device(Request r, String[] p) {
      String id = r.header("X-KWRN-Device-ID"), m = r.method, ifMatch = r.header("If-Match");
      if (id == null || id.isEmpty()) return Response.empty(400);
      Device d = devices.get(id);
      boolean stale = d != null && ifMatch != null && !ifMatch.equals(d.etag);
      if (p.length == 1) {
         if (m.equals("POST")) {
            Map<String, Object> json = checkedDevice(Json.parseObject(r.body));
            if (d != null || json == null) return Response.empty(d != null ? 409 : 400);
            devices.put(id, d = new Device());
            return Response.empty(201).header("ETag", update(d, json));
         }
         if (d == null) return Response.empty(404);
         switch (m) {
            case "GET": return Response.json(200, Json.write(d.json), d.etag);
            case "HEAD": return Response.empty(d.etag.equals(r.header("If-None-Match")) ? 304 : 200).header("ETag", d.etag);
            case "PUT": {
               Map<String, Object> json = checkedDevice(Json.parseObject(r.body));
               return stale ? Response.empty(412) : json == null ? Response.empty(400) : Response.empty(204).header("ETag", update(d, json));
            }
            case "DELETE":
               if (!stale) devices.remove(id);
               return Response.empty(stale ? 412 : 204);
            default: return Response.empty(404);
         }
      }
      if (p.length > 3 || !(p[1].equals("subscriptions") || p[1].equals("testalert") && p.length == 3 && m.equals("POST"))) {
         return Response.empty(404);
      }
      if (d == null) return Response.empty(m.equals("DELETE") ? 400 : 404);
      if (stale) return Response.empty(412);
      List<Object> subs = Json.list(d.json.get("subscriptions"));
      int i = p.length == 3 ? indexOf(subs, p[2]) : -1;
      if (p[1].equals("testalert")) {
         String handle = Json.str(d.json.get("handle"));
         long now = System.currentTimeMillis();
         if (i < 0 || handle == null || handle.isEmpty()) return Response.empty(i < 0 ? 404 : 412);
         if (d.lastTestAlert != null && now - d.lastTestAlert < 10_000) return Response.empty(429);
         d.lastTestAlert = now;
         Map<String, String> data = new LinkedHashMap<>();
         data.put("gcm", Json.write(Json.obj("alert", "Test", "sound", "default")));
         data.put("kwrn", Json.write(Json.obj("sub", p[2], "test", true)));
         PushSender sender = pushSender;
         pendingPush = () -> sender.send(handle, data);
         return Response.empty(204).header("ETag", d.etag);
      }
      Map<String, Object> s = Json.parseObject(r.body);
      if (p.length == 2 && m.equals("POST")) {
         if (s == null || s.get("id") == null) return Response.empty(400);
         if (indexOf(subs, Json.str(s.get("id"))) >= 0) return Response.empty(409);
         subs.add(s);
         return Response.empty(201).header("ETag", update(d, d.json));
      }
      if (p.length != 3 || !(m.equals("PUT") || m.equals("DELETE"))) return Response.empty(404);
      if (i < 0) return Response.empty(404);
      if (m.equals("DELETE")) {
         subs.remove(i);
      } else if (s == null) {
         return Response.empty(400);
      } else {
         s.put("id", Json.map(subs.get(i)).get("id"));
         subs.set(i, s);
      }
      return Response.empty(204).header("ETag", update(d, d.json));
   }

   /** The device JSON with a "subscriptions" list of objects (added when missing), or null if unusable. */
   private static Map<String, Object> checkedDevice(Map<String, Object> json) {
      if (json == null) return null;
      Object subs = json.computeIfAbsent("subscriptions", k -> new ArrayList<>());
      if (!(subs instanceof List)) return null;
      for (Object s : (List<?>) subs) if (Json.map(s) == null) return null;
      return json;
   }

   private static int indexOf(List<Object> subs, String id) {
      for (int i = 0; i < subs.size(); i++) if (id.equals(Json.str(Json.map(subs.get(i)).get("id")))) return i;
      return -1;
   }

   /** Stores the JSON and gives the device a new ETag (a global counter makes every change unique). */
   private String update(Device d, Map<String, Object> json) {
      d.json = json;
      return d.etag = Json.etag(++etagCounter + "\n" + Json.write(json));
   }
}
