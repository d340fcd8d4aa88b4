/*
 * Builds a Retrofit FeedbackService over an OkHttp client whose TLS accepts only server chains
 * leading to the certificates bundled in the app's assets. The first constructor call, under a
 * class-wide lock, loads those certificates into an in-memory key store. It keeps the resulting
 * trust manager factory and SSL context in static fields, which later clients reuse. Each client
 * then adds header interceptors, a signing interceptor for two POST paths and logging, and wires
 * in Moshi for JSON and an RxJava 2 adapter for the Completable results.
 */
package service;

import app.log.Log2;

import android.content.Context;
import android.content.res.AssetManager;

import com.squareup.moshi.Moshi;

import de.quadeza.telderio.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public final class ContentClient {

    /**
     * The trust of the bundled certificates (assets/certificates), built by the first client and
     * shared by all.
     */
    public static TrustManagerFactory trustManagerFactory;
    /**
     * The TLS context over trustManagerFactory. It stays null until the first successful build,
     * which later constructors test for.
     */
    public static SSLContext sslContext;

    public final FeedbackService service;

    /**
     * The X.509 trust manager of trustManagerFactory, which OkHttp checks the server chains with.
     */
    public static X509TrustManager trustManager() {
        // Must run after a client has built trustManagerFactory, or this call throws
        // NullPointerException; returns null if the factory yields no X.509 manager.
        for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        return null;
    }

    public ContentClient(Context context, String baseUrl, String apiKey, String userAgent, int version, String clientName, String language) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        SSLContext sslCtx;

        // The trust fields are static and shared, so the lock makes only the first client build the
        // SSL context. Later clients reuse it.
        synchronized (ContentClient.class) {

            if (sslContext == null) {

                AssetManager assets = context.getAssets();
                String[] certFiles = null;

                try {
                    certFiles = assets.list("certificates");

                } catch (IOException e) {
                    // A missing or unreadable asset folder aborts construction and leaves
                    // sslContext null, so the next attempt tries the build again.
                    throw new RuntimeException("CertRoot not found", e);
                }

                Log2.root.debug("got certificate files: %s", Arrays.toString(certFiles));

                // With no bundled certificate files, sslContext stays null and construction fails at
                // the null check below.
                if (certFiles.length > 0) {

                    CertificateFactory cf = null;
                    try {
                        cf = CertificateFactory.getInstance("X.509");

                    } catch (CertificateException e) {
                        throw new RuntimeException("Certificate.getInstance(\"X509\")", e);
                    }

                    InputStream caInput = null;

                    String type = KeyStore.getDefaultType();

                    try {

                        KeyStore keyStore = KeyStore.getInstance(type);
                        // Loading with a null stream starts an empty store, so only the bundled
                        // certificates end up trusted.
                        keyStore.load(null, null);

                        int numCertFiles = certFiles.length;
                        for (int i = 0; i < numCertFiles; i++) {

                            String certFile = certFiles[i];
                            // Each asset file is parsed as one X.509 certificate and stored under
                            // its file name as alias; a file that fails to parse aborts the whole
                            // build.
                            caInput = assets.open("certificates/" + certFile);

                            Certificate cert = cf.generateCertificate(caInput);
                            caInput.close();

                            keyStore.setCertificateEntry(certFile, cert);
                        }

                        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                        trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
                        trustManagerFactory.init(keyStore);

                        // No key managers are passed, so the client presents no certificate of its
                        // own; the null random source makes the default one be used.
                        sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

                        sslCtx = sslContext;

                    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | KeyManagementException e) {

                        throw new RuntimeException("could not read certificates", e);

                    } finally {

                        if (caInput != null) {
                            try {
                                caInput.close();
                            } catch (IOException e) {
                                Log2.root.error("exception while closing stream %s", e.toString());
                            }
                        }
                    }

                } else {
                    sslCtx = sslContext;
                }

            }  else {
                // An earlier client already built the shared context.
                sslCtx = sslContext;
            }
        }

        if (sslCtx == null) {
            throw new RuntimeException("could not create ssl context");
        }

        SSLSocketFactory sslSocketFactory = sslCtx.getSocketFactory();
        X509TrustManager x509TrustManager = trustManager();

        // Both must be present, since OkHttp is given the trust manager together with the socket
        // factory.
        if (sslSocketFactory == null) {
            throw new NullPointerException("sslSocketFactory == null");
        } else if (x509TrustManager == null) {
            throw new NullPointerException("trustManager == null");
        } else {
            builder.sslSocketFactory(sslSocketFactory, x509TrustManager);

            // The user agent joins name and version, e.g. userAgent "App/1.2" with version 42
            // gives "App/1.2 (42)".
            try {
                // add interceptors
                builder.addInterceptor(new HeaderInterceptor("User-Agent", userAgent + " (" + version + ")"));
                builder.addInterceptor(new HeaderInterceptor("Accept-Language", language));
                builder.addInterceptor(new HeaderInterceptor("X-KWRN-Bundle-Id", clientName));

                // setup auth interceptor with the configured API keys and the protected paths
                SigningInterceptor.Builder authBuilder = new SigningInterceptor.Builder();
                authBuilder.context = context;
                HashMap<String, String> apiKeys = new HashMap<>();
                // Each entry must have the form name:key. Splitting with limit 2 keeps later
                // colons in the key, so "a:b:c" maps "a" to "b:c". An entry without a colon throws
                // ArrayIndexOutOfBoundsException, and a repeated name keeps its last key.
                for (String entry : context.getResources().getStringArray(R.array.content_service_api_keys)) {
                    String[] parts = entry.split(":", 2);
                    apiKeys.put(parts[0], parts[1]);
                }
                authBuilder.apiKeys.putAll(apiKeys);
                authBuilder.basePath = new URL(baseUrl).getPath();
                authBuilder.protectedPaths.add(new String[]{"POST", "incidents/*/*/response".replaceAll("\\*", "[\\\\w\\\\.\\\\-_:]*")});
                authBuilder.protectedPaths.add(new String[]{"POST", "response".replaceAll("\\*", "[\\\\w\\\\.\\\\-_:]*")});

                // add auth interceptor
                builder.addNetworkInterceptor(authBuilder.build());

                // add further interceptors
                builder.addNetworkInterceptor(new LogInterceptor());
                // Network interceptors run after the application ones added with addInterceptor,
                // and in the order added. So the signer sees the extra headers, and both loggers
                // see the signed request.
                builder.addNetworkInterceptor(new LogInterceptor("ResponseService", 'd'));

                // build http client
                OkHttpClient okHttpClient = builder.build();

                // get rest adapter
                Retrofit.Builder restBuilder = new Retrofit.Builder();
                // Retrofit requires a base URL ending in "/" and resolves the service's relative
                // paths, such as "response", against it.
                restBuilder.baseUrl(baseUrl);

                // build moshi converter factory
                Moshi moshi = new Moshi.Builder().build();
                MoshiConverterFactory moshiConverterFactory = MoshiConverterFactory.create(moshi);
                restBuilder.addConverterFactory(moshiConverterFactory);

                // Lets FeedbackService methods return RxJava 2 Completable values.
                RxJava2CallAdapterFactory callAdapter = RxJava2CallAdapterFactory.create();
                restBuilder.addCallAdapterFactory(callAdapter);

                restBuilder.client(okHttpClient);

                // build rest adapter
                this.service = restBuilder.build().create(FeedbackService.class);

            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Immutable bundle of the per-device values that ContentServiceFactory passes on to each
     * ContentClient it builds.
     */
    public static final class ClientConfig {

        public final String apiKey;
        public final String userAgent;
        public final int version;
        public final String clientName;
        public final String language;

        public ClientConfig(String apiKey, String userAgent, int version, String clientName, String language) {
            this.apiKey = apiKey;
            this.userAgent = userAgent;
            this.version = version;
            this.clientName = clientName;
            this.language = language;
        }
    }
}
