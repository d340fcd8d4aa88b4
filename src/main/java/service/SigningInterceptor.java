/*
 * OkHttp interceptor that adds signature headers to requests whose method and path match one of
 * its protected paths and lets all other requests through unchanged. isProtected decides by
 * stripping basePath and matching the rest against each pattern; intercept then reads the body,
 * makes sure ApiClient's static key pool for the content service is filled, asks
 * ApiClient.buildHeaders for the headers and copies three of them onto the request. The Builder
 * collects the settings, which the constructor copies.
 */
package service;

import android.content.Context;

import app.net.ApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Signs the requests to the protected paths of a content service as the app signs all its backend
 * requests: app/net/ApiClient.buildHeaders with the content service's keys (index 1) gives the
 * Authorization, X-KWRN-Date and X-KWRN-Device-ID headers over method, content type, date, device
 * id and body. Other requests pass unsigned.
 */
public final class SigningInterceptor implements Interceptor {

    /**
     * The content service's index in ApiClient's key pools and accept headers.
     */
    public static final int CONTENT_SERVICE = 1;

    public final Context context;
    public final String basePath;
    /**
     * Method and path pattern (relative to basePath) of each protected path.
     */
    public final List<String[]> protectedPaths;
    public final Map<String, String> apiKeys;

    public SigningInterceptor(Builder builder) {
        this.context = builder.context;
        this.basePath = builder.basePath;
        // Copies, so later changes to the Builder's collections do not reach a built interceptor.
        this.protectedPaths = new ArrayList<>(builder.protectedPaths);
        this.apiKeys = new HashMap<>(builder.apiKeys);
    }

    public final boolean isProtected(Request request) {
        String path = request.url().encodedPath();
        // Without a basePath no request is protected.
        if (basePath == null || !path.startsWith(basePath)) {
            return false;
        }
        String relative = path.substring(basePath.length());
        for (String[] protectedPath : protectedPaths) {
            // Example: basePath "/api", GET /api/infos/42 and pattern "/infos/[^/]+" match;
            // matches needs the whole relative path to fit and the method to match exactly.
            if (protectedPath[0].equals(request.method()) && relative.matches(protectedPath[1])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!isProtected(request)) {
            return chain.proceed(request);
        }
        String body = null;
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            // The body is read as UTF-8 text for the signature; a request without a body signs
            // with null.
            body = buffer.readUtf8();
        }
        // ApiClient loads its key pools with the certificates; until it has, it signs with the
        // keys this client was built with (the same content service keys).
        synchronized (ApiClient.class) {
            // The class lock keeps two requests from filling the pool at once; a pool already set
            // is left as it is.
            if (ApiClient.serviceKeyEntries[CONTENT_SERVICE] == null) {
                ApiClient.serviceKeyMaps[CONTENT_SERVICE] = apiKeys;
                ApiClient.serviceKeyCounts[CONTENT_SERVICE] = apiKeys.size();
                ApiClient.serviceKeyEntries[CONTENT_SERVICE] = apiKeys.entrySet().toArray(new Map.Entry[0]);
            }
        }
        // An HTTP method outside ApiClient's six codes makes methodCode throw
        // IllegalArgumentException.
        HashMap headers = ApiClient.buildHeaders(context, methodCode(request.method()), body, null, CONTENT_SERVICE, null);
        Request.Builder signed = request.newBuilder();
        for (String name : new String[]{"Authorization", "X-KWRN-Date", "X-KWRN-Device-ID"}) {
            // Only these three headers are taken over, each replacing any value already set.
            signed.header(name, (String) headers.get(name));
        }
        return chain.proceed(signed.build());
    }

    /**
     * ApiClient's code of an HTTP method, the inverse of ApiClient.methodName.
     */
    public static int methodCode(String method) {
        // Tries codes 1 to 6 in turn and returns the first whose name equals the method, case
        // included.
        for (int code = 1; code <= 6; code++) {
            if (ApiClient.methodName(code).equals(method)) {
                return code;
            }
        }
        throw new IllegalArgumentException("unknown http method " + method);
    }

    /**
     * Collects the content client's settings: the base path, the protected paths and the keys.
     */
    public static final class Builder {
        public Context context;
        public String basePath;
        public final List<String[]> protectedPaths = new ArrayList<>();
        public final Map<String, String> apiKeys = new HashMap<>();

        public final SigningInterceptor build() {
            return new SigningInterceptor(this);
        }
    }
}
