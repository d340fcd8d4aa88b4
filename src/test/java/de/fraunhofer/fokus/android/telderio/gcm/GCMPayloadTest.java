/*
 * Checks GCMPayload.parse on push messages whose gcm and kwrn values are JSON objects encoded as
 * strings inside the outer object. It also checks the defaults for missing fields and how toJson
 * writes the critical flag back out.
 */
package de.fraunhofer.fokus.android.telderio.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMPayloadTest {

    /**
     * critical is 5 rather than 1, so the toJson test can show that any set value is written back
     * as 1.
     */
    private static final String PUSH = "{\"gcm\":\"{\\\"sound\\\":\\\"alarm\\\",\\\"alert\\\":\\\"Flood\\\",\\\"critical\\\":5}\","
            + "\"kwrn\":\"{\\\"sub\\\":\\\"a1\\\",\\\"test\\\":true,\\\"alert\\\":\\\"al-1\\\",\\\"incident\\\":\\\"in-1\\\",\\\"provider\\\":\\\"kwrn_de\\\"}\"}";

    /** A push message parses into its gcm and kwrn parts, both given as nested JSON text. */
    @Test
    public void parsesPushMessage() throws Exception {
        GCMPayload payload = GCMPayload.parse(PUSH);
        assertEquals(new Gcm(5, "alarm", "Flood"), payload.gcm);
        // The kwrn part has no field for the fifth constructor argument, which therefore stays an
        // empty string.
        assertEquals(new Kwrn("a1", true, "al-1", "in-1", "", "kwrn_de"), payload.kwrn);
    }

    @Test
    public void missingPartsAndDefaults() throws Exception {
        GCMPayload payload = GCMPayload.parse("{\"gcm\":\"{}\"}");
        assertNull(payload.kwrn);
        // An empty gcm part gives 0 for critical and empty strings for sound and alert. A missing
        // kwrn part gives null, but a missing gcm part throws.
        assertEquals(new Gcm(0, "", ""), payload.gcm);
        assertThrows(JSONException.class, () -> GCMPayload.parse("{\"kwrn\":\"{}\"}"));
    }

    /** toJson writes a set critical flag as 1 and leaves an unset one out. */
    @Test
    public void toJsonNormalisesCriticalFlag() throws Exception {
        assertEquals(1, GCMPayload.parse(PUSH).toJson().getJSONObject("gcm").getInt("critical"));
        assertFalse(GCMPayload.parse("{\"gcm\":\"{}\"}").toJson().getJSONObject("gcm").has("critical"));
    }
}
