/*
 * Sends HMAC-signed HTTPS requests to a set of web services, using a TLS context that trusts only
 * the certificates bundled under the app's "certificates" asset folder, and also offers an
 * unsigned plain GET. On its first call, doRequest2 calls loadCertificates, and calls it again if
 * the SSL context reports it is not initialized. That method builds the SSL context, reads the
 * bundle id and then has loadServiceKeys fill per-service key tables from string-array resources.
 * buildHeaders picks a random key pair for the service index, adds device, language, agent and
 * date headers, and signs a newline-joined string with HMAC-SHA256. All of this lives in static
 * fields shared by the whole process, so loadCertificates must have run before buildHeaders can
 * index the key arrays.
 */
package app.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;

import app.io.StreamUtil;
import app.log.Log2;
import app.support.DeviceInfo;

import de.quadeza.telderio.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ApiClient {
   /**
    * Built by loadCertificates from the bundled certificates; doRequest2 takes its socket factory
    * once loading has run, so it must be non-null by then.
    */
   public static SSLContext sslContext;
   public static HostnameVerifier hostnameVerifier;
   /**
    * Filled on the first buildHeaders call and reused afterwards, cut to at most two characters.
    */
   public static String deviceLanguage;
   /**
    * Holds null when the bundle_id string resource is empty, so the bundle header is then left
    * out.
    */
   public static String bundleId;
   /**
    * Joins the fields of the string that buildHeaders signs.
    */
   public static final String LINE_SEPARATOR = System.getProperty("line.separator");
   /**
    * All three key tables below are indexed by service index: 0 profile, 1 content, 2 info and 3
    * service area, as loadServiceKeys assigns them.
    */
   public static final Map<String, String>[] serviceKeyMaps = new Map[4];
   /**
    * Bound for random.nextInt in buildHeaders; a count of 0 (an empty resource array) makes
    * nextInt throw IllegalArgumentException.
    */
   public static final int[] serviceKeyCounts = new int[4];
   public static final Map.Entry<String, String>[][] serviceKeyEntries = new Map.Entry[4][];
   /**
    * loadCertificates sets this to true in its finally block, even when loading throws; doRequest2
    * resets it only when the SSL context reports it is not initialized.
    */
   public static boolean certificatesLoaded = false;
   /**
    * Charset that writeBody uses to encode request bodies, while buildHeaders hashes the UTF-8
    * bytes of the same content.
    */
   public static final String defaultCharsetName = Charset.defaultCharset().displayName();
   /**
    * Keyed by boxed Integer service index and filled in the static block; buildHeaders sends the
    * value as both Accept and Content-Type and puts it into the signed string.
    */
   public static final HashMap acceptHeaders = new HashMap();
   public static final Random random = new Random();
   /**
    * Compact UTC timestamp with a literal T separator and Z suffix; the static block sets its time
    * zone, and buildHeaders formats on a clone because SimpleDateFormat keeps mutable state.
    */
   @SuppressLint({"SimpleDateFormat"})
   public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

   /**
    * Lower-case hex with two digits per byte; masking with 255 stops sign extension, so the bytes
    * {0x0a, -1} give "0aff" rather than a run of f's.
    */
   public static String toHex(byte[] bytes) {
      StringBuilder sb = new StringBuilder();
      byte[] byteArray = bytes;
      int length = bytes.length;

      for(int index = 0; index < length; ++index) {
         byte aByte = byteArray[index];
         sb.append(String.format("%02x", 255 & aByte));
      }

      return sb.toString();
   }

   /**
    * Returns every request header, including Authorization; it reads serviceKeyEntries, so
    * loadCertificates (through loadServiceKeys) must have filled the slot for serviceIndex first.
    */
   public static HashMap buildHeaders(Context context, int action, String content, String hexdigest, int serviceIndex, CharSequence topicToken) {
      // Each call picks one of the service's key/secret pairs at random, so successive requests
      // may be signed with different keys.
      Map.Entry entry = serviceKeyEntries[serviceIndex][random.nextInt(serviceKeyCounts[serviceIndex])];
      String apiKey = (String)entry.getKey();
      String apiSecret = (String)entry.getValue();
      String deviceId = DeviceInfo.getDeviceId(context);
      // Cloning gives this call its own formatter, so concurrent requests don't share the static
      // instance while formatting.
      SimpleDateFormat dateFormat2 = (SimpleDateFormat)dateFormat.clone();
      String formattedDate = dateFormat2.format(new Date());
      HashMap headers = new HashMap();
      // SHA-1 of an empty body
      String digest = "da39a3ee5e6b4b0d3255bfef95601890afd80709";
      // With no body, the digest keeps the constant above; otherwise it is the hex SHA-1 of the
      // body's UTF-8 bytes.
      if (content != null) {
         try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] hashBytes = md.digest(content.getBytes("UTF-8"));
            digest = toHex(hashBytes);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
         } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
         }
      }

      if (deviceLanguage == null) {
         deviceLanguage = Locale.getDefault().getLanguage();
         Log2.root.verbose("device language " + deviceLanguage);
         // Keeps only the first two letters of a longer language code; for example, a three-letter
         // code "fil" becomes "fi".
         if (deviceLanguage != null && deviceLanguage.length() > 2) {
            deviceLanguage = deviceLanguage.substring(0, 2);
         }
      }

      // get(serviceIndex) autoboxes the int to match the Integer keys put in the static block.
      headers.put("Accept", (String)acceptHeaders.get(serviceIndex));
      if (deviceLanguage != null) {
         headers.put("Accept-Language", deviceLanguage);
      }

      headers.put("X-KWRN-Device-ID", deviceId);
      String suffix = "";
      if ("google".toLowerCase().contains("huawei")) {
         suffix = "-HMS";
      }

      // The system-info string is built once per process and cached in DeviceInfo: the platform
      // name, then SDK level, manufacturer and model, separated by slashes.
      if (DeviceInfo.cachedString == null) {
         DeviceInfo.cachedString = "Android" + suffix + "/" + Build.VERSION.SDK_INT + "/" + Build.MANUFACTURER + "/" + Build.MODEL;
      }

      headers.put("X-KWRN-System-Info", DeviceInfo.cachedString);
      // The user agent is the app name, a slash and the versionCode, with spaces replaced by %20;
      // for example, "My App" at version 42 gives "My%20App/42".
      if (DeviceInfo.cachedValue == null) {
         StringBuilder agentBuilder = new StringBuilder();
         try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String appName = context.getString(applicationInfo.labelRes);
            if (appName == null) {
               String className = applicationInfo.className;
               if (className == null) {
                  appName = context.getPackageName();
               } else {
                  // Falls back to the last segment of the application class name; for example,
                  // "a.b.MainApp" gives "MainApp".
                  appName = className.substring(className.lastIndexOf(".") + 1);
               }
            }

            DeviceInfo.cachedValue = agentBuilder.append(appName).append("/")
                  .append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)
                  .toString().replace(" ", "%20");
         } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("APPLICATION_NAME_UNDEFINED", e);
         }
      }

      headers.put("User-Agent", DeviceInfo.cachedValue);
      headers.put("Content-Type", (String)acceptHeaders.get(serviceIndex));
      headers.put("X-KWRN-Date", formattedDate);
      if (topicToken != null) {
         headers.put("X-KWRN-Topic-Token", topicToken.toString());
      }

      if (bundleId != null) {
         Log2.root.info("setting bundle id %s", bundleId);
         headers.put("X-KWRN-Bundle-Id", bundleId);
      }

      // String to sign: method, content type, date, device id, etag and body digest
      StringBuilder signBuilder = (new StringBuilder()).append(methodName(action)).append(LINE_SEPARATOR).append((String)acceptHeaders.get(serviceIndex)).append(LINE_SEPARATOR).append(formattedDate).append(LINE_SEPARATOR).append(deviceId).append(LINE_SEPARATOR);
      // A null hexdigest leaves an empty line in the signed string, so the line count stays the
      // same either way.
      if (hexdigest == null) {
         signBuilder.append("");
      } else {
         // Writing methods (DELETE, PATCH, POST, PUT) send the value as If-Match, and reading
         // methods (GET, HEAD) send it as If-None-Match; in both cases the value is also signed.
         switch(action) {
            case 1:
            case 4:
            case 5:
            case 6:
               headers.put("If-Match", hexdigest.toString());
               break;
            case 2:
            case 3:
               headers.put("If-None-Match", hexdigest.toString());
         }

         signBuilder.append(hexdigest);
      }

      // The signed string ends up as six lines: method, media type, date, device id, hexdigest (or
      // empty) and body digest.
      signBuilder.append(LINE_SEPARATOR).append(digest);
      // Authorization takes the form of the scheme word, a space, the chosen key, a colon and the
      // Base64 signature.
      StringBuilder authBuilder = (new StringBuilder()).append("KWRN ").append(apiKey).append(":");
      String signMessage = signBuilder.toString();

      try {
         Mac macGenerator = null;
         SecretKeySpec secretKey = null;
         secretKey = new SecretKeySpec(apiSecret.getBytes("UTF-8"), "HmacSHA256");
         macGenerator = Mac.getInstance("HmacSHA256");
         macGenerator.init(secretKey);
         byte[] output = macGenerator.doFinal(signMessage.getBytes("UTF-8"));
         // Flag 0 is Base64.DEFAULT, which appends a newline; a 32-byte HMAC-SHA256 result encodes
         // to 44 characters plus that newline, and trim removes the newline.
         String result = Base64.encodeToString(output, 0);
         authBuilder.append(result.trim());
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      } catch (InvalidKeyException e) {
         throw new RuntimeException(e);
      } catch (IllegalStateException e) {
         throw new RuntimeException(e);
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e);
      }

      headers.put("Authorization", authBuilder.toString());
      return headers;
   }

   /**
    * Runs one signed HTTPS request: it loads trust material and keys if needed, sets the headers
    * from buildHeaders, optionally writes the body, and returns the parsed response; the
    * connection is disconnected in every case.
    */
   public static final HttpResponse doRequest2(Context context, int action, CharSequence path, String content, String hexdigest, int serviceIndex, CharSequence topicToken) throws IOException {
      String method = methodName(action);
      HttpsURLConnection httpsConn = null;

      HttpResponse response;
      try {
         URL url = null;

         try {
            url = new URL(path.toString());
         } catch (MalformedURLException e) {
            throw new RuntimeException("malformed url" + path, e);
         }

         httpsConn = (HttpsURLConnection)url.openConnection();
         httpsConn.setRequestMethod(method);
         // getSocketFactory throws IllegalStateException on an uninitialized context; clearing the
         // flag makes the next step rebuild everything.
         if (sslContext != null) {
            try {
               sslContext.getSocketFactory();
            } catch (IllegalStateException e) {
               Log2.root.warnWithException(e, "SSL context not yet initialized");
               certificatesLoaded = false;
            }
         }

         // loadCertificates is synchronized, so concurrent first requests run it one at a time.
         if (!certificatesLoaded) {
            loadCertificates(context);
         }

         httpsConn.setHostnameVerifier(hostnameVerifier);
         httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
         HashMap headerMap = buildHeaders(context, action, content, hexdigest, serviceIndex, topicToken);
         // The log copy leaves out Authorization, so the signature never reaches the debug log.
         HashMap loggedHeaders = new HashMap(headerMap);
         loggedHeaders.remove("Authorization");
         Log2.root.debug("doRequest( " + method + " " + path + "; headers=" + loggedHeaders + "; body=" + content);
         Iterator iterator = headerMap.keySet().iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            String value = (String)headerMap.get(key);
            httpsConn.setRequestProperty(key, value);
         }

         // Both timeouts are 30 000 ms, that is 30 seconds.
         httpsConn.setReadTimeout(30000);
         httpsConn.setConnectTimeout(30000);

         HttpResponse result;
         if (content == null) {
            httpsConn.connect();
            result = readHttpsResponse(httpsConn);
         } else {
            // setDoOutput has to come before connect; the body is then written fully before
            // readHttpsResponse asks for the status.
            httpsConn.setDoOutput(true);
            httpsConn.connect();
            writeBody(httpsConn, content, defaultCharsetName);
            result = readHttpsResponse(httpsConn);
         }

         Log2.root.debug("response: " + result);
         response = result;
      } finally {
         if (httpsConn != null) {
            httpsConn.disconnect();
         }

      }

      return response;
   }

   /**
    * Returns the first ETag value from the header map, or null when the response has none.
    */
   public static String getETag(HttpResponse response) {
      List eTag = (List)response.headers.get("ETag");
      return eTag != null ? (String)eTag.get(0) : null;
   }

   /**
    * Plain GET with no signature or custom headers, using the platform's default trust; it returns
    * null for status 300 and above, because readResponse does.
    */
   public static HttpResponse get(CharSequence path) throws IOException {
      HttpURLConnection conn = null;

      HttpResponse response;
      try {
         URL url = null;

         try {
            url = new URL(path.toString());
         } catch (MalformedURLException e) {
            throw new RuntimeException("malformed url" + path, e);
         }

         conn = (HttpURLConnection)url.openConnection();
         conn.setRequestMethod("GET");
         conn.setReadTimeout(30000);
         conn.setConnectTimeout(30000);
         conn.connect();
         HttpResponse result = readResponse(conn);
         Log2.root.debug("response: " + result);
         response = result;
      } finally {
         if (conn != null) {
            conn.disconnect();
         }

      }

      return response;
   }

   /**
    * Maps each key resource to its service index, then caches each map's size and entries so
    * buildHeaders can choose a random entry in constant time.
    */
   public static void loadServiceKeys(Context context) {
      Map profileKeyMap = parseKeyArray(context, R.array.profile_service_api_keys);
      Map areaKeyMap = parseKeyArray(context, R.array.servicearea_service_api_keys);
      Map contentKeyMap = parseKeyArray(context, R.array.content_service_api_keys);
      Map infoKeyMap = parseKeyArray(context, R.array.info_service_api_keys);
      serviceKeyMaps[0] = profileKeyMap;
      serviceKeyMaps[3] = areaKeyMap;
      serviceKeyMaps[1] = contentKeyMap;
      serviceKeyMaps[2] = infoKeyMap;
      // The chained assignment sets the count, allocates an array of that size, and lets toArray
      // fill it.
      serviceKeyEntries[0] = (Map.Entry[])serviceKeyMaps[0].entrySet().toArray(serviceKeyEntries[0] = new Map.Entry[serviceKeyCounts[0] = ((Map)serviceKeyMaps[0]).size()]);
      serviceKeyEntries[3] = (Map.Entry[])serviceKeyMaps[3].entrySet().toArray(serviceKeyEntries[3] = new Map.Entry[serviceKeyCounts[3] = ((Map)serviceKeyMaps[3]).size()]);
      serviceKeyEntries[1] = (Map.Entry[])serviceKeyMaps[1].entrySet().toArray(serviceKeyEntries[1] = new Map.Entry[serviceKeyCounts[1] = ((Map)serviceKeyMaps[1]).size()]);
      serviceKeyEntries[2] = (Map.Entry[])serviceKeyMaps[2].entrySet().toArray(serviceKeyEntries[2] = new Map.Entry[serviceKeyCounts[2] = ((Map)serviceKeyMaps[2]).size()]);
   }

   /**
    * Builds the TLS context and hostname verifier, reads the bundle id and loads the service keys;
    * any checked failure is rethrown as RuntimeException.
    */
   public static synchronized void loadCertificates(Context context) {
      AssetManager assetManager = context.getAssets();
      String[] certificateFiles = null;

      try {
         certificateFiles = assetManager.list("certificates");
      } catch (IOException e) {
         throw new RuntimeException("CertRoot not found", e);
      }

      // With an empty certificates folder, the whole block is skipped and none of the shared state
      // is set.
      if (certificateFiles.length > 0) {
         CertificateFactory cFactory = null;

         try {
            cFactory = CertificateFactory.getInstance("X.509");
         } catch (CertificateException e) {
            throw new RuntimeException("Certificate.getInstance(\"X509\")", e);
         }

         String keyStoreType = KeyStore.getDefaultType();
         InputStream rawCert = null;

         try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream and password creates an empty key store, ready to take
            // certificate entries.
            keyStore.load((InputStream)null, (char[])null);
            String[] files = certificateFiles;
            int count = certificateFiles.length;

            for(int index = 0; index < count; ++index) {
               String fileName = files[index];
               rawCert = assetManager.open("certificates/" + fileName);
               Certificate cert = cFactory.generateCertificate(rawCert);
               rawCert.close();
               // Each certificate's alias is its asset file name, so file names must be unique.
               keyStore.setCertificateEntry(fileName, cert);
            }

            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            trustManagerFactory.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is sent; a null random source lets the
            // provider use its default.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            bundleId = context.getString(R.string.bundle_id);
            Log2.root.debug("BundleId: %s", bundleId);
            if (bundleId.isEmpty()) {
               bundleId = null;
            }

            // Service keys are loaded only here, so buildHeaders depends on a completed
            // certificate load.
            loadServiceKeys(context);
         } catch (KeyStoreException e) {
            throw new RuntimeException("could not read certificates", e);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("could not read certificates", e);
         } catch (CertificateException e) {
            throw new RuntimeException("could not read certificates", e);
         } catch (IOException e) {
            throw new RuntimeException("could not read certificates", e);
         } catch (KeyManagementException e) {
            throw new RuntimeException("could not read certificates", e);
         } finally {
            certificatesLoaded = true;

            try {
               rawCert.close();
            } catch (IOException e) {
               Log2.root.errorWithException(e, "exception while closing stream");
            }

         }

      }
   }

   /**
    * Each resource line has the form "key:secret"; the split limit of 2 keeps later colons in the
    * secret, so "abc:x:y" gives key "abc" and secret "x:y". A line without a colon throws
    * ArrayIndexOutOfBoundsException, and a repeated key keeps its last secret.
    */
   public static HashMap parseKeyArray(Context context, int keysArrayResource) {
      HashMap keyMap = new HashMap();
      String[] keyArray = context.getResources().getStringArray(keysArrayResource);
      String[] lines = keyArray;
      int count = keyArray.length;

      for(int index = 0; index < count; ++index) {
         String keyLine = lines[index];
         String[] keyParts = keyLine.split(":", 2);
         keyMap.put(keyParts[0], keyParts[1]);
      }

      return keyMap;
   }

   /**
    * Reads a success body as raw bytes; for status 300 and above it returns null and opens no
    * stream.
    */
   public static final HttpResponse readResponse(HttpURLConnection conn) throws IOException {
      int respCode = conn.getResponseCode();
      int contentLength = conn.getContentLength();
      String respMessage = conn.getResponseMessage();
      InputStream inStream = null;
      InputStream bufferedInput = null;
      ByteArrayOutputStream outStream = null;

      HttpResponse result;
      try {
         if (respCode < 300) {
            inStream = conn.getInputStream();
            bufferedInput = new BufferedInputStream(inStream);
            outStream = new ByteArrayOutputStream(250);
            StreamUtil.copy(bufferedInput, outStream);
            // getContentLength returns -1 when the length is unknown, and then no check is made; a
            // header of 100 with 90 bytes read throws here.
            if (contentLength != -1 && contentLength != outStream.size()) {
               throw new IOException("Download error content-length is " + contentLength + " bytes but downloaded " + outStream.size() + " bytes");
            }

            result = new HttpResponse(outStream.toByteArray(), respMessage, respCode, contentLength, conn.getHeaderFields());
            return result;
         }

         result = null;
      } finally {
         if (bufferedInput != null) {
            bufferedInput.close();
         }

         if (outStream != null) {
            outStream.close();
         }

         if (inStream != null) {
            inStream.close();
         }

      }

      return result;
   }

   /**
    * Like readResponse, but the body becomes a String decoded with the platform default charset;
    * for status 300 and above it returns an empty body that still carries the status, message and
    * headers.
    */
   public static final HttpResponse readHttpsResponse(HttpsURLConnection conn) throws IOException {
      int respCode = conn.getResponseCode();
      int contentLength = conn.getContentLength();
      String respMessage = conn.getResponseMessage();
      InputStream inStream = null;
      InputStream bufferedInput = null;
      ByteArrayOutputStream outStream = null;

      HttpResponse result;
      try {
         if (respCode < 300) {
            // The input stream is only requested for success codes, because HttpURLConnection
            // throws from getInputStream for error statuses.
            inStream = conn.getInputStream();
            bufferedInput = new BufferedInputStream(inStream);
            outStream = new ByteArrayOutputStream(250);
            StreamUtil.copy(bufferedInput, outStream);
            if (contentLength != -1 && contentLength != outStream.size()) {
               throw new IOException("Download error content-length is " + contentLength + " bytes but downloaded " + outStream.size() + " bytes");
            }

            result = new HttpResponse(outStream.toString(), respMessage, respCode, contentLength, conn.getHeaderFields());
            return result;
         }

         result = new HttpResponse("", respMessage, respCode, contentLength, conn.getHeaderFields());
      } finally {
         if (bufferedInput != null) {
            bufferedInput.close();
         }

         if (outStream != null) {
            outStream.close();
         }

         if (inStream != null) {
            inStream.close();
         }

      }

      return result;
   }

   /**
    * Encodes the content with the given charset, then flushes and closes the output stream, which
    * ends the request body before the response is read.
    */
   public static void writeBody(HttpsURLConnection conn, String content, String charsetName) throws IOException {
      OutputStream out = null;

      try {
         out = conn.getOutputStream();
         out.write(content.toString().getBytes(charsetName));
         out.flush();
      } finally {
         if (out != null) {
            out.close();
         }

      }

   }

   /**
    * Signed GET (action 2) with no body and no topic token; hexdigest, when present, is sent as
    * If-None-Match.
    */
   public static final HttpResponse getWithTopic(Context context, String path, String hexdigest, int serviceIndex) throws IOException {
      return doRequest2(context, 2, path, (String)null, hexdigest, serviceIndex, (CharSequence)null);
   }

   /**
    * Maps the action codes 1 to 6 to HTTP verbs; any other code throws RuntimeException.
    */
   public static String methodName(int httpMethod) {
      switch(httpMethod) {
         case 0:
         case 7:
         case 8:
         case 9:
         default:
            throw new RuntimeException("unknown http method identifier");
         case 1:
            return "DELETE";
         case 2:
            return "GET";
         case 3:
            return "HEAD";
         case 4:
            return "PATCH";
         case 5:
            return "POST";
         case 6:
            return "PUT";
      }
   }

   static {
      // "Zulu" is a time zone ID for UTC, which matches the Z suffix in the pattern.
      dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));
      // Service index 1 (content) uses the v2 media type, and the other three share the base type.
      acceptHeaders.put(0, "application/vnd.kwrn+json");
      acceptHeaders.put(1, "application/vnd.kwrn.v2+json");
      acceptHeaders.put(2, "application/vnd.kwrn+json");
      acceptHeaders.put(3, "application/vnd.kwrn+json");
      new ArrayList();
   }
}
