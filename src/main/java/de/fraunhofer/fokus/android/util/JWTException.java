/*
 * Checked exception that carries a numeric code naming the token check that failed, also shown in
 * the message.
 */
package de.fraunhofer.fokus.android.util;

/**
 * A token is not a well-formed JWT; the code says which check failed.
 */
public class JWTException extends Exception {
    public final int code;

    public JWTException(int code) {
        super("invalid token (" + code + ")");
        this.code = code;
    }
}
