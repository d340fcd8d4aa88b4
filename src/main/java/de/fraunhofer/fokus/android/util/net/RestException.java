/*
 * Checked exception carrying the unexpected HTTP status code, both as a field and in the message.
 */
package de.fraunhofer.fokus.android.util.net;

/**
 * A server answered with a status the caller does not handle.
 */
public class RestException extends Exception {
    public final int statusCode;

    public RestException(int statusCode) {
        super("unexpected status " + statusCode);
        this.statusCode = statusCode;
    }
}
