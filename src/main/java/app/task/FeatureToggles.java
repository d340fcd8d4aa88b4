/*
 * Keeps process-wide feature flags in static fields backed by a private SharedPreferences file,
 * plus a registry of plugins. initialize must run first: it stores the context and, only on its
 * first successful load, reads the five flags, registers the spell plugin and sets ready.
 * getPlugins offers that plugin only while a context exists and pluginSpell is on. switchFeature2
 * maps UI keys to flags, persists them with apply, shows a toast and logs the new state.
 * initialize and switchFeature2 are synchronized on the class, so they don't interleave with each
 * other.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.spell.SpellPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class FeatureToggles {
    /**
     * Held statically so switchFeature2 and getPlugins can reach preferences and toasts.
     * initialize replaces it on every call, even after ready is set.
     */
    @SuppressLint({"StaticFieldLeak"})
    public static Context context;
    public static boolean appWidget;
    public static boolean pluginSpell;
    public static boolean ready;
    public static boolean showUpdates;
    public static boolean smartAngel;
    public static boolean statistics;

    /**
     * getPlugins looks up the key "project-spell", so the plugin registered under
     * SpellPlugin.FEATURE is returned only if that constant has this value.
     */
    public static final HashMap<String, Plugin> plugins = new HashMap<>(1);

    /**
     * Logs all five flags on one debug line. It is called after the first load and after every
     * switch.
     */
    public static void logFeatureState() {
        final Log2.Broadcast l = Log2.root;
        l.debug(
                "showUpdates:" + showUpdates +
                ", smartAngel:" + smartAngel +
                ", statistics:" + statistics +
                ", appWidget:" + appWidget +
                ", pluginSpell:" + pluginSpell, new Object[0]);
    }

    /**
     * Sets the context and loads the stored flags once per process (ready tells whether that has
     * happened).
     */
    public static synchronized void initialize(final Context appContext) {
        Log2.root.debug("initialize()");
        FeatureToggles.context = appContext;
        if (!ready) {
            SharedPreferences togglePreferences = appContext.getSharedPreferences(
                    "kwrn:pref:id:features", Context.MODE_PRIVATE);
            // If no preferences object comes back, ready stays false and the next initialize call
            // tries again.
            if (togglePreferences != null) {
                showUpdates = togglePreferences.getBoolean("showUpdates", false);
                smartAngel = togglePreferences.getBoolean("smartAngel", false);
                statistics = togglePreferences.getBoolean("statistics", false);
                appWidget = togglePreferences.getBoolean("appWidget", false);
                pluginSpell = togglePreferences.getBoolean("pluginSpell", false);
                // the plugins there are; getPlugins offers each while its feature is on
                plugins.put(SpellPlugin.FEATURE, new SpellPlugin(appContext));
                ready = true;
                logFeatureState();
            }
        }
    }

    /**
     * Returns at most the spell plugin, as an immutable one-element list, and otherwise an
     * immutable empty list.
     */
    public static List<Plugin> getPlugins () {
        final Log2.Broadcast l = Log2.root;
        l.debug( "plugins ()" );
        // Example: pluginSpell is true but initialize never ran. context is null and nothing is
        // registered, so the list is empty.
        if( context != null && pluginSpell && plugins.containsKey( "project-spell" ) ) {
            final List<Plugin> list = Collections.singletonList( plugins.get( "project-spell" ) );
            l.debug( "plugins: returning %s", list );
            return list;
        }
        l.debug( "plugins: context %s , pluginSpell %s", context, pluginSpell );
        l.debug( "plugins: returning <empty>" );
        return Collections.emptyList();
    }

    /**
     * Switches the feature named key (a plugin's summary) on or off; see switchFeature2.
     */
    public static void switchFeature(final String key, final boolean value) {
        switchFeature2(key, value);
    }

    public static synchronized void switchFeature2(final String key, final boolean value) {
        final Log2.Broadcast l = Log2.root;
        l.debug( "switchFeature(%s, %s)", key, value );
        final Context switchContext = FeatureToggles.context;
        // Before initialize sets a context, a switch is silently dropped: neither the flag nor the
        // stored preference changes.
        if (switchContext != null) {
            // Mode 0 is MODE_PRIVATE, and this is the same file that initialize reads.
            final SharedPreferences.Editor p = switchContext.getSharedPreferences("kwrn:pref:id:features", 0).edit();
            // Keys are UI names that differ from the stored names; for example "smart_angel" is
            // saved as "smartAngel". An unknown key changes nothing, but it still applies an empty
            // edit, shows a toast and logs.
            switch (key) {
                case "smart_angel":
                    smartAngel = value;
                    p.putBoolean("smartAngel", value);
                    break;
                case "statistics":
                    statistics = value;
                    p.putBoolean("statistics", value);
                    break;
                case "show_updates":
                    showUpdates = value;
                    p.putBoolean("showUpdates", value);
                    break;
                // clear_all ignores value and leaves pluginSpell untouched, yet the toast below
                // still reports on or off from value.
                case "clear_all":
                    showUpdates = smartAngel = statistics = appWidget = false;
                    p.putBoolean("showUpdates", false);
                    p.putBoolean("smartAngel", false);
                    p.putBoolean("statistics", false);
                    p.putBoolean("appWidget", false);
                    break;
                case "app_widget":
                    appWidget = value;
                    p.putBoolean("appWidget", value);
                    break;
                case "project-spell":
                    pluginSpell = value;
                    p.putBoolean("pluginSpell", value);
                    break;
            }
            // apply writes to disk asynchronously, while the static fields above are already
            // updated for readers in this process.
            p.apply();
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(FeatureToggles.context, "switch " + key + (value ? " on" : " off"), 0).show();
            logFeatureState();
        }
    }
}
