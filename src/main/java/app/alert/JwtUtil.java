/*
 * Splits a dot-separated token and decodes its first two parts from Base64 into JSON objects, the
 * header and the payload. It also makes short random hex identifiers from a SHA-1 hash of a random
 * UUID. Both methods are static and keep no state.
 */
package app.alert;

import android.util.Base64;

import app.log.Log2;
import de.fraunhofer.fokus.android.util.JWTException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class JwtUtil {

    public static JSONObject[] decodeToken(final String jwtToken) throws JWTException, JSONException {
        Log2.root.debug("decode()");
        String[] parts = jwtToken.split("\\.");
        Log2.root.debug("decode parts:%d", parts.length);

        // Two or three parts are accepted. split drops trailing empty strings, so "a.b." counts as
        // two parts, while "a" or "a.b.c.d" throws JWTException with code 0.
        if (parts == null || parts.length < 2 || parts.length > 3) {
            throw new JWTException(0);
        }

        JSONObject[] result = new JSONObject[2];
        // Flag 9 is Base64.URL_SAFE | Base64.NO_PADDING. Invalid Base64 throws
        // IllegalArgumentException, and decoded bytes that are not a JSON object make the
        // constructor throw JSONException.
        result[0] = new JSONObject(new String(Base64.decode(parts[0], 9)));
        result[1] = new JSONObject(new String(Base64.decode(parts[1], 9)));
        Log2.root.debug("decoded header %s", result[0]);
        Log2.root.debug("decoded payload %s", result[1]);

        if (parts.length == 3) {
            new String(Base64.decode(parts[2], 9));
        }

        return result;
    }

    public static String generateRandomId() {
        String identifier;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(UUID.randomUUID().toString().getBytes());

            StringBuilder hexString = new StringBuilder();
            // A SHA-1 digest is 20 bytes, so this loop yields 40 hex characters, which are cut to
            // the first 10 below. Masking with 0xff turns byte -1 into 255, printed as "ff".
            for (byte b : digest.digest()) {
                hexString.append(String.format("%02x", b & 0xff));
            }

            identifier = hexString.toString();
            // maximum length = 10
            if (identifier.length() > 10) {
                identifier = identifier.substring(0, 10);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return identifier;
    }
}
