/*
 * OkHttp interceptor that sets one fixed header on each request before passing it on.
 */
package service;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sets one header on every request of a client: the content client's user agent, language and
 * client name. A null value leaves the request as it is.
 */
public final class HeaderInterceptor implements Interceptor {

    public final String name;
    public final String value;

    public HeaderInterceptor(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // An empty value is treated like null, so no empty header is sent.
        if (value == null || value.isEmpty()) {
            return chain.proceed(chain.request());
        }
        // header replaces any value of that name already on the request.
        return chain.proceed(chain.request().newBuilder().header(name, value).build());
    }
}
