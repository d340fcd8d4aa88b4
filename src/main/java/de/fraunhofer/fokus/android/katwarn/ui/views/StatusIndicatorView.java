/*
 * A compound status button inflated from view_status_indicator. Its button image shows a severity
 * background and its symbol image shows an icon. setActive and setWarning store state and call
 * updateViews. updateViews chooses the pair of drawables from active, hasWarning and the alert. A
 * static map, shared by all instances, translates the alert's severity string into a background
 * drawable.
 */
package de.fraunhofer.fokus.android.katwarn.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.fraunhofer.fokus.android.katwarn.content.Alert;
import de.fraunhofer.fokus.android.katwarn.ui.icons.AlertIconMapper;
import de.telderio.app.resources.R;

import java.util.HashMap;
import java.util.Map;

public final class StatusIndicatorView extends RelativeLayout {

    private static final String logTag = StatusIndicatorView.class.getName();

    /**
     * Filled again on every inflateLayout call; the repeated puts overwrite the entries with the
     * same values.
     */
    private static final Map<String, Integer> severityIcons = new HashMap<String, Integer>();

    private ImageButton button;
    private ImageView symbol;
    private Alert alert;
    private boolean active;
    private boolean hasWarning = false;

    public StatusIndicatorView(Context context) {
        super(context);
        this.inflateLayout(context);
    }

    public StatusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflateLayout(context);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(this.button != null) {
            this.button.setEnabled(enabled);
        }
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        this.button = (ImageButton) this.findViewById(R.id.button);
        this.symbol = (ImageView) this.findViewById(R.id.symbol);
        // Until a setter or this call runs, the images are whatever the layout defines.
        this.updateViews();
    }

    private void inflateLayout(Context context) {
        View.inflate(context, R.layout.view_status_indicator, this);

        // severity icons
        severityIcons.put( "minor", R.drawable.bg_status_indicator_severity_info );
        severityIcons.put( "moderate", R.drawable.bg_status_indicator_severity_moderate );
        severityIcons.put( "severe", R.drawable.bg_status_indicator_severity_severe );
        severityIcons.put( "extreme", R.drawable.bg_status_indicator_severity_extreme );

        this.button = (ImageButton) this.findViewById(R.id.button);
        this.symbol = (ImageView) this.findViewById(R.id.symbol);
    }

    /**
     * Passing null still marks a warning as known, and updateViews then shows the checkmark.
     */
    public final void setWarning(Alert alert) {
        this.hasWarning = true;
        this.alert = alert;

        // updateViews dereferences button and symbol, so it is skipped until the views have been
        // found.
        if(this.button != null) {
            this.updateViews();
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
        if(this.button != null) {
            this.updateViews();
        }
    }

    private void updateViews() {
        // These defaults stay in place when the first branch matches.
        int symbolDrawable = android.R.color.transparent;
        int backgroundDrawable = R.drawable.bg_status_indicator_severity_unknown;

        if(!this.active || !this.hasWarning) {
            // Leeres Symbol und grauer Button bei Nicht_Aktiv oder Ohne_Warnung
        } else if(this.alert == null){
            symbolDrawable = R.drawable.icn_checkmark;
            backgroundDrawable = R.drawable.bg_status_indicator_severity_none;
        } else {
            // Public-info alerts get a fixed icon and the info background, whatever their event or
            // severity.
            if(this.alert.isPublicInfo() ) {
                symbolDrawable = R.drawable.icn_publicinfo;
                backgroundDrawable = R.drawable.bg_status_indicator_severity_info;
            } else {
                symbolDrawable = AlertIconMapper.getIconResource(this.alert.getEvent());
                // Keys are minor, moderate, severe and extreme; minor maps to the same drawable
                // used for public info.
                backgroundDrawable = severityIcons.get(this.alert.getSeverity());
            }
        }

        this.button.setImageResource(backgroundDrawable);
        this.symbol.setImageResource(symbolDrawable);
    }

}
