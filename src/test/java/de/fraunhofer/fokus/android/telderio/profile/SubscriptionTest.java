/*
 * Checks that a Subscription reads and writes the JSON object it is built on, so its setters reach
 * that object, while the [longitude, latitude] order stored there comes back as {latitude,
 * longitude}. It also checks when an entry counts as valid for its type, and that a Device refuses
 * a second type-0 entry, an unknown type or a missing type without changing its list. Each test
 * builds its own JSON, so the tests share no state and can run in any order.
 */
package de.fraunhofer.fokus.android.telderio.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /** The entry is wrapped, not copied: changes reach the device's JSON; coordinates swap order. */
    @Test
    public void wrapsEntryAndSwapsCoordinates() throws Exception {
        // The entry stores [13.5, 52.5]. getCoordinates is expected to hand them back reversed as
        // {52.5, 13.5}.
        JSONObject entry = new JSONObject("{\"id\":\"p1\",\"type\":1,\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.5,52.5]}}");
        Subscription place = new Subscription(entry);
        assertArrayEquals(new float[]{52.5f, 13.5f}, place.getCoordinates(), 0f);
        place.setEnabled(true);
        place.setLabel("Home");
        // Setting {48, 11} is reversed again on the way in, so the stored array starts with 11.
        // Finding 11.0 at index 0 of the entry's own array shows both the swap and that the entry
        // passed in was written, not a copy.
        place.setCoordinates(new float[]{48f, 11f});
        // These checks read the original entry rather than the Subscription, which is how the
        // write-through is proven.
        assertTrue(entry.getBoolean("enabled"));
        assertEquals("Home", entry.getString("label"));
        assertEquals(11.0, entry.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 0);
    }

    /** Topics need topic and provider; places and the angel need coordinates other than (0, 0). */
    @Test
    public void validity() throws Exception {
        // Type 2 is judged by topic_id and provider_id; leaving out provider_id in the next line
        // is enough to make it invalid.
        assertTrue(new Subscription(new JSONObject("{\"type\":2,\"topic_id\":\"t\",\"provider_id\":\"p\"}")).isValid());
        assertFalse(new Subscription(new JSONObject("{\"type\":2,\"topic_id\":\"t\"}")).isValid());
        // A type-0 entry without geometry has no coordinates at all, so getCoordinates returns
        // null rather than an array, and the entry is invalid.
        Subscription angel = new Subscription(new JSONObject("{\"type\":0}"));
        assertNull(angel.getCoordinates());
        assertFalse(angel.isValid());
        // (0, 0) still counts as unset; once one value is non-zero, here latitude 52 with
        // longitude 0, the entry passes.
        angel.setCoordinates(new float[]{0f, 0f});
        assertFalse(angel.isValid());
        angel.setCoordinates(new float[]{52f, 0f});
        assertTrue(angel.isValid());
    }

    /** A second guardian angel, an unknown type or an entry without a type is refused and leaves the profile as it was. */
    @Test
    public void refusedSubscriptionLeavesProfile() throws Exception {
        // The device starts with one type-0 entry "ga", so a further type 0 is a second one.
        Device device = new Device(new JSONObject("{\"subscriptions\":[{\"id\":\"ga\",\"type\":0}]}"));
        for (String entry : new String[]{"{\"id\":\"ga2\",\"type\":0}", "{\"id\":\"x\",\"type\":7}", "{\"id\":\"y\"}"}) {
            // Each of the three entries must make addSubscriptionAsJson throw a RuntimeException
            // or a subclass of it.
            assertThrows(RuntimeException.class, () -> device.addSubscriptionAsJson(new JSONObject(entry)));
        }
        // A count still at 1 shows that every refusal happens before anything is added.
        assertEquals(1, device.getSubscriptionCount());
        device.deleteSubscription("ga");
        // The copy is taken after the deletion and reports an empty list, so it carries the
        // device's current subscriptions.
        assertEquals(0, device.copy().getSubscriptionCount());
    }
}
