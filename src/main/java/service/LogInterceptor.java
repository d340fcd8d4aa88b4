/*
 * OkHttp interceptor with two modes chosen by whether it has a name: it logs the request line and
 * headers before proceeding, or it times the exchange and logs it with the status after the
 * response arrives. log maps the level character to the matching Log2 method.
 */
package service;

import app.log.Log2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs a client's requests through Log2. Without a name it logs each request's headers (but the
 * Authorization) at verbose level; with a name it logs each exchange (method, url, status, time)
 * under that name at the given level ('v', 'd', 'i', 'w' or 'e').
 */
public final class LogInterceptor implements Interceptor {

    public final String name;
    public final char level;

    public LogInterceptor() {
        this(null, 'v');
    }

    public LogInterceptor(String name, char level) {
        this.name = name;
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (name == null) {
            log("%s %s; headers=%s", request.method(), request.url(),
                    request.headers().newBuilder().removeAll("Authorization").build().toMultimap());
            return chain.proceed(request);
        }
        // The time covers later interceptors and the network; when proceed throws, nothing is
        // logged.
        long start = System.currentTimeMillis();
        Response response = chain.proceed(request);
        log("%s: %s %s -> %s (%s ms)", name, request.method(), request.url(), response.code(),
                System.currentTimeMillis() - start);
        return response;
    }

    public final void log(String message, Object... args) {
        switch (level) {
            case 'e':
                Log2.root.error(message, args);
                break;
            case 'w':
                Log2.root.warn(message, args);
                break;
            case 'i':
                Log2.root.info(message, args);
                break;
            case 'd':
                Log2.root.debug(message, args);
                break;
            // Any character other than the four handled above logs at verbose.
            default:
                Log2.root.verbose(message, args);
                break;
        }
    }
}
