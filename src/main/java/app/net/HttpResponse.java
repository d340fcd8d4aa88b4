/*
 * Immutable holder for one HTTP result. Each public constructor fills exactly one of content or
 * body and leaves the other null, so readers check which one is set.
 */
package app.net;

import java.util.List;
import java.util.Map;

/**
 * One HTTP answer: the status, the body as text (signed requests) or bytes (plain downloads), and
 * the header fields as the connection gave them.
 */
public final class HttpResponse {
    /**
     * Set only by the byte[] constructor; null when the response was built from text.
     */
    public final byte[] content;
    /**
     * Set only by the String constructor; null when the response was built from bytes.
     */
    public final String body;
    public final String message;
    public final int statusCode;
    /**
     * Taken as given by the caller, not counted from content or body.
     */
    public final int contentLength;
    public final Map<String, List<String>> headers;

    public HttpResponse(byte[] content, String message, int statusCode, int contentLength, Map<String, List<String>> headers) {
        this(content, null, message, statusCode, contentLength, headers);
    }

    public HttpResponse(String body, String message, int statusCode, int contentLength, Map<String, List<String>> headers) {
        this(null, body, message, statusCode, contentLength, headers);
    }

    private HttpResponse(byte[] content, String body, String message, int statusCode, int contentLength, Map<String, List<String>> headers) {
        this.content = content;
        this.body = body;
        this.message = message;
        this.statusCode = statusCode;
        this.contentLength = contentLength;
        this.headers = headers;
    }

    @Override
    public String toString() {
        // Example: status 200, message "OK" and length 512 give "200 OK (512 bytes)". The body is
        // never included.
        return statusCode + " " + message + " (" + contentLength + " bytes)";
    }
}
