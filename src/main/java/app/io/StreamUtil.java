/*
 * Copies one stream into another through a fixed buffer.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
    /**
     * Copies everything up to the end of the input; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[4096];
        int count;
        // Copies in chunks of 4096 bytes, so memory use stays the same for any input length. Only
        // -1 ends the loop.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
