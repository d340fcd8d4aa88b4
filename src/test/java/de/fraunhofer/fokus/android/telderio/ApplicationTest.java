/*
 * Starts the manifest's application under Robolectric and checks that a warning logged through
 * Log2.root, with an exception and format arguments, reaches logcat as one WARN line.
 */
package de.fraunhofer.fokus.android.telderio;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import app.log.Log2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /** The manifest's application starts and plants the tree that writes the app's log lines. */
    @Test
    public void applicationStartsAndLogLinesReachLogcat() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof de.quadeza.telderio.Application);
        Log2.root.warnWithException(new IllegalStateException("boom"), "sync failed for %s", "place-1");
        // Only the start of the message is compared: the formatted text, a newline, then the
        // exception's toString. Whatever follows, such as stack frames, is left unchecked.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.type == Log.WARN
                && item.tag.equals("telderio")
                && item.msg.startsWith("sync failed for place-1\njava.lang.IllegalStateException: boom")));
    }
}
