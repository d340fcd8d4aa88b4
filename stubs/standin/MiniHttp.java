// Stand-in for the app's backend server (content, device profile and service-area services),
// which can't be had here. This file is the bare HTTP/1.1 transport it runs on.
package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A minimal HTTP/1.1 responder on a given (TLS or plain) server socket: one accepting thread and
 * a small pool handling one request per connection (body by Content-Length), answered with
 * "Connection: close" and an exact Content-Length. Header names are written exactly as given,
 * so "ETag" stays "ETag".
 */
final class MiniHttp {

   static final class Request {
      final String method, path;
      final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      String body = "";

      Request(String method, String path) { this.method = method; this.path = path; }

      String header(String name) { return headers.get(name); }
   }

   static final class Response {
      final int status;
      final Map<String, String> headers = new LinkedHashMap<>();
      final byte[] body;

      Response(int status, byte[] body) { this.status = status; this.body = body == null ? new byte[0] : body; }

      static Response empty(int status) { return new Response(status, null); }

      static Response json(int status, String json, String etag) {
         return new Response(status, json.getBytes(StandardCharsets.UTF_8)).header("ETag", etag);
      }

      Response header(String name, String value) {
         if (value != null) headers.put(name, value);
         return this;
      }
   }

   interface Handler { Response handle(Request request) throws Exception; }

   /** Turns an accepted socket into the one to talk on (e.g. a server-side TLS socket over it). */
   interface Wrapper { Socket wrap(Socket accepted) throws IOException; }

   private static final Map<Integer, String> REASONS = Map.ofEntries(Map.entry(200, "OK"), Map.entry(201, "Created"),
         Map.entry(204, "No Content"), Map.entry(304, "Not Modified"), Map.entry(400, "Bad Request"), Map.entry(401, "Unauthorized"),
         Map.entry(403, "Forbidden"), Map.entry(404, "Not Found"), Map.entry(409, "Conflict"), Map.entry(410, "Gone"),
         Map.entry(412, "Precondition Failed"), Map.entry(429, "Too Many Requests"), Map.entry(500, "Internal Server Error"),
         Map.entry(503, "Service Unavailable"));

   private final ServerSocket socket;
   private final Handler handler;
   private final Wrapper wrapper;
   private final Thread acceptor;
   private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
      Thread t = new Thread(r, "standin-http-worker");
      t.setDaemon(true);
      return t;
   });

   MiniHttp(ServerSocket socket, Wrapper wrapper, Handler handler, String name) {
      this.socket = socket;
      this.wrapper = wrapper;
      this.handler = handler;
      acceptor = new Thread(this::acceptLoop, name);
      acceptor.setDaemon(true);
      acceptor.start();
   }

   int port() { return socket.getLocalPort(); }

   /** Returns once the listener is really gone (the acceptor has left accept()). */
   void close() {
      try {
         socket.close();
         acceptor.join(2_000);
      } catch (IOException ignored) { // already closed
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      pool.shutdownNow();
   }

   private void acceptLoop() {
      while (!socket.isClosed()) {
         try {
            Socket s = socket.accept();
            try {
               pool.execute(() -> serve(s));
            } catch (RuntimeException e) { // pool shut down
               s.close();
            }
         } catch (IOException e) { // closed, or a failed accept
         }
      }
   }

   private void serve(Socket accepted) {
      try (accepted; Socket s = wrapper.wrap(accepted)) {
         s.setSoTimeout(30_000);
         InputStream in = new BufferedInputStream(s.getInputStream());
         String line = readLine(in);
         String[] parts = line == null ? new String[0] : line.split(" ");
         if (parts.length < 2) return;
         Request req = new Request(parts[0].toUpperCase(), parts[1]);
         for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) req.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
         }
         String length = req.header("Content-Length");
         if (length != null) req.body = new String(in.readNBytes(Integer.parseInt(length.trim())), StandardCharsets.UTF_8);
         Response resp;
         try {
            resp = handler.handle(req);
         } catch (Exception e) {
            resp = new Response(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
         }
         write(s.getOutputStream(), req.method, resp);
      } catch (IOException | RuntimeException e) { // client gone, TLS handshake refused or malformed request
      }
   }

   /** No body and no Content-Length for 204/304; Content-Length 0 for HEAD. */
   private static void write(OutputStream out, String method, Response r) throws IOException {
      boolean bodyless = r.status == 204 || r.status == 304, sendBody = !bodyless && !"HEAD".equals(method);
      StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ')
            .append(REASONS.getOrDefault(r.status, "Status")).append("\r\n");
      r.headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
      if (!bodyless) sb.append("Content-Length: ").append(sendBody ? r.body.length : 0).append("\r\n");
      out.write(sb.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
      if (sendBody) out.write(r.body);
      out.flush();
   }

   private static String readLine(InputStream in) throws IOException {
      StringBuilder sb = new StringBuilder();
      for (int c = in.read(); c != '\n'; c = in.read()) {
         if (c < 0) return sb.length() == 0 ? null : sb.toString();
         if (c != '\r' && sb.length() < 16_384) sb.append((char) c);
      }
      return sb.toString();
   }
}
