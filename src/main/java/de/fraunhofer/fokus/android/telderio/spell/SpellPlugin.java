/*
 * Acts both as the plugin entry for the spell feature and as the step chain that puts its survey
 * on an alert's page. next picks or creates the alert's Response and remembers the provider,
 * previous remembers the container, and start inflates the survey into that container with those
 * values, so the three must run in that order on the same instance. Answers live in responses,
 * keyed by alert id, so a later call of next for the same alert reuses them.
 */
package de.fraunhofer.fokus.android.telderio.spell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.task.FeatureToggles;
import app.task.Plugin;
import app.task.StepChain;

import de.fraunhofer.fokus.android.telderio.spell.ui.ExtensionView;

import de.quadeza.telderio.R;

import java.util.HashMap;

/**
 * The spell plugin, feature "project-spell": its details screen (spell/ui/PluginDetailsActivity)
 * sends reports of the user's position, and an alert's page may show its survey
 * (spell/ui/ExtensionView) as a step chain. FeatureToggles creates it when the toggles load and
 * offers it while the feature is on.
 */
public final class SpellPlugin implements Plugin, StepChain {

    public static final String FEATURE = "project-spell";

    public final Context context;

    /**
     * The survey's answers by alert id, kept while the app runs, so a page built anew shows them.
     */
    public final HashMap<String, Response> responses = new HashMap<>();
    /**
     * The answers about the alert the survey shows for.
     */
    public Response response;
    /**
     * The provider of that alert.
     */
    public String providerId;
    /**
     * The page's extension area the survey shows in.
     */
    public ViewGroup parent;

    public SpellPlugin(Context context) {
        this.context = context;
    }

    @Override
    public final Plugin copy() {
        // The copy starts with an empty responses map, so answers given through this instance are
        // not carried over.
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
        // Reads a static toggle, so every instance and every copy report the same.
        return FeatureToggles.pluginSpell;
    }

    // The survey's steps on an alert's page (PlaceDetailsView).

    /**
     * Nothing to end: the page has taken the survey away, and answers being sent still go.
     */
    @Override
    public final void finish() {
    }

    /**
     * The alert's answers so far, none for an alert not shown before. The survey is the same for
     * every event code and severity.
     */
    @Override
    public final StepChain next(String alertId, String incidentId, String providerId, String eventCode, String severity) {
        // The first call for an alert id stores a new Response; later calls return the same
        // object, so answers persist across pages.
        response = responses.get(alertId);
        if (response == null) {
            response = new Response(alertId, incidentId);
            responses.put(alertId, response);
        }
        this.providerId = providerId;
        // Returning this lets the page chain next, previous and start on one object.
        return this;
    }

    /**
     * The survey is the same on every kind of page.
     */
    @Override
    public final StepChain previous(ViewGroup parent, int subscriptionType) {
        this.parent = parent;
        return this;
    }

    /**
     * Shows the survey (ExtensionView) with the answers given so far.
     */
    @Override
    public final void start() {
        // attachToRoot is false so inflate returns the survey view itself, which the cast needs;
        // it is added to parent only after its fields are set.
        ExtensionView view = (ExtensionView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_spell_survey, parent, false);
        view.response = response;
        view.providerId = providerId;
        view.setResponse(response.getStatus());
        parent.addView(view);
    }
}
