/*
 * Converts GeoJson objects to and from Java serialization bytes, and turns a JSON array of numbers
 * into a float array. All methods are static and keep no state.
 */
package app.alert;

import de.fraunhofer.fokus.android.telderio.geo.GeoJson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public final class SerializationUtil {

    public static byte[] serialize(GeoJson data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(data);
        byte[] outputBytes = baos.toByteArray();
        baos.close();
        baos = new ByteArrayOutputStream();
        baos.write(outputBytes);
        baos.close();
        return baos.toByteArray();
    }

    public static Object deserialize(byte[] data) throws ClassNotFoundException, IOException {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        // Returns whatever object the bytes hold, so the caller must cast it. A class the app
        // lacks throws ClassNotFoundException.
        return ois.readObject();
    }

    public static float[] toFloatArray(JSONArray i) throws JSONException {
        float[] o;

        // A null array gives null and an empty one a zero-length array. Each element goes through
        // getDouble, so a non-numeric entry throws JSONException, and 0.1 is narrowed to the
        // nearest float.
        if (i != null) {
            o = new float[i.length()];
            for (int k = 0; k < i.length(); k++) {
                o[k] = (float) i.getDouble(k);
            }
        } else {
            o = null;
        }
        return o;
    }
}
