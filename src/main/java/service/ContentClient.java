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
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import k9.v_2;

import o7.h_2;
import o7.i_2;

import r9.f_2;

import y9.g_2;

public final class ContentClient {

    public final FeedbackService service;

    public ContentClient(Context context, String baseUrl, String apiKey, String userAgent, int version, String clientName, String language) {

        v_2.b_2 builder = new v_2.b_2();
        SSLContext sslCtx;

        // h_2.e and h_2.f are static and shared, so the lock makes only the first client build the
        // SSL context. Later clients reuse it.
        synchronized (h_2.class) {

            if (h_2.f == null) {

                AssetManager assets = context.getAssets();
                String[] certFiles = null;

                try {
                    certFiles = assets.list("certificates");

                } catch (IOException e) {
                    throw new RuntimeException("CertRoot not found", e);
                }

                Log2.root.debug("got certificate files: %s", Arrays.toString(certFiles));

                // With no bundled certificate files, h_2.f stays null and construction fails at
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
                        // A KeyStore must be loaded before entries are added. Loading from null
                        // gives an empty store.
                        keyStore.load(null, null);

                        int numCertFiles = certFiles.length;
                        for (int i = 0; i < numCertFiles; i++) {

                            String certFile = certFiles[i];
                            // Every file in the folder must parse as an X.509 certificate. One bad
                            // file aborts the whole setup.
                            caInput = assets.open("certificates/" + certFile);

                            Certificate cert = cf.generateCertificate(caInput);
                            caInput.close();

                            // The file name serves as the alias, so each file adds its own entry.
                            keyStore.setCertificateEntry(certFile, cert);
                        }

                        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                        h_2.e = TrustManagerFactory.getInstance(algorithm);
                        // The trust managers are built only from the bundled certificates. Server
                        // chains must therefore lead to one of them.
                        h_2.e.init(keyStore);

                        h_2.f = SSLContext.getInstance("TLS");
                        h_2.f.init(null, h_2.e.getTrustManagers(), null);

                        sslCtx = h_2.f;

                    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | KeyManagementException e) {

                        throw new RuntimeException("could not read certificates", e);

                    } finally {

                        // Closes the stream left open when opening or parsing a certificate
                        // throws.
                        if (caInput != null) {
                            try {
                                caInput.close();
                            } catch (IOException e) {
                                Log2.root.error("exception while closing stream %s", e.toString());
                            }
                        }
                    }

                } else {
                    sslCtx = h_2.f;
                }

            }  else {
                sslCtx = h_2.f;
            }
        }

        // Reached as null only when the certificates folder is empty and no context was built
        // before.
        if (sslCtx == null) {
            throw new RuntimeException("could not create ssl context");
        }

        SSLSocketFactory sslSocketFactory = sslCtx.getSocketFactory();
        X509TrustManager x509TrustManager = h_2.d0();

        if (sslSocketFactory == null) {
            throw new NullPointerException("sslSocketFactory == null");
        } else if (x509TrustManager == null) {
            throw new NullPointerException("trustManager == null");
        } else {
            builder.j = sslSocketFactory;
            builder.k = f_2.a.c(x509TrustManager);

            try {
                // add interceptors
                builder.a(new i_2(version, userAgent));
                builder.a(new o7.c_2(language));
                builder.a(new o7.a_2(clientName));

                // setup auth interceptor with the configured API keys and the protected paths
                o7.e_2.a_2 authBuilder = new o7.e_2.a_2();
                authBuilder.c = new o7.e_2.b_2(apiKey);
                HashMap<String, String> apiKeys = new HashMap<>();
                for (String entry : context.getResources().getStringArray(R.array.content_service_api_keys)) {
                    // Each entry must read "key:value". The limit of 2 keeps later colons in the
                    // value. An entry without a colon throws ArrayIndexOutOfBoundsException.
                    String[] parts = entry.split(":", 2);
                    apiKeys.put(parts[0], parts[1]);
                }
                authBuilder.d.putAll(apiKeys);
                authBuilder.a = new URL(baseUrl).getPath();
                authBuilder.b.add(new String[]{"POST", "incidents/*/*/response".replaceAll("\\*", "[\\\\w\\\\.\\\\-_:]*")});
                authBuilder.b.add(new String[]{"POST", "response".replaceAll("\\*", "[\\\\w\\\\.\\\\-_:]*")});

                // add auth interceptor
                builder.b(authBuilder.a());

                // add further interceptors
                builder.b(new o7.d());
                builder.b(new o7.f_2("ResponseService", 'd'));

                // build http client
                v_2 okHttpClient = new v_2(builder);

                // get rest adapter
                x9.v_2.a_2 restBuilder = new x9.v_2.a_2();
                // The base URL is expected to end in "/". ContentServiceFactory appends it when
                // missing.
                restBuilder.a(baseUrl);

                // build moshi converter factory
                Moshi moshi = new Moshi.Builder().build();
                z9.a_2 moshiConverterFactory = new z9.a_2(moshi);
                restBuilder.d.add(moshiConverterFactory);

                g_2 callAdapter = new g_2();
                restBuilder.e.add(callAdapter);

                restBuilder.b = okHttpClient;

                // build rest adapter
                this.service = (FeedbackService) restBuilder.b().b();

            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
    }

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
