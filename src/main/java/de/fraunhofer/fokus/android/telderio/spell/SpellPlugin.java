package de.fraunhofer.fokus.android.telderio.spell;

import android.content.Context;

import app.task.FeatureToggles;
import app.task.Plugin;
import app.task.StepChain;

import de.quadeza.telderio.R;

/**
 * The spell plugin, feature "project-spell": its details screen (spell/ui/PluginDetailsActivity)
 * sends reports of the user's position, and an alert's page may show its survey
 * (spell/ui/ExtensionView) as a step chain. FeatureToggles creates it when the toggles load and
 * offers it while the feature is on.
 */
public final class SpellPlugin implements Plugin, StepChain {

    public static final String FEATURE = "project-spell";

    public final Context context;

    public SpellPlugin(Context context) {
        this.context = context;
    }

    @Override
    public final Plugin copy() {
        return new SpellPlugin(context);
    }

    /**
     * The feature's key, which the plugin list switches.
     */
    @Override
    public final CharSequence getSummary() {
        return FEATURE;
    }

    @Override
    public final CharSequence getTitle() {
        return context.getString(R.string.spell_plugin_title);
    }

    @Override
    public final boolean isActive() {
        return FeatureToggles.pluginSpell;
    }

    // The survey's steps on an alert's page (PlaceDetailsView): not yet written (issue 16).

    @Override
    public final void finish() {
    }

    @Override
    public final StepChain next() {
        return this;
    }

    @Override
    public final StepChain previous() {
        return this;
    }

    @Override
    public final void start() {
    }
}
