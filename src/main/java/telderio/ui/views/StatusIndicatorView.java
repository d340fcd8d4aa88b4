/*
 * Status button for the current warning. updateViews picks the button background from the alert's
 * severity, a symbol from its event, and a content description, all based on the fields active,
 * hasWarning, serviceAvailable and warning. Each setter stores its value and redraws only once the
 * button has been looked up, so earlier calls take effect at the next updateViews. The
 * severity-to-background map is static and shared by all instances.
 */
package telderio.ui.views;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.alert.ResourceUtil;

import app.log.Log2;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.Alert;

import util.DensityUtils;

import java.util.HashMap;

public final class StatusIndicatorView extends RelativeLayout {
	/**
	 * Each constructor puts the same five keys again, overwriting the earlier values, so the map
	 * stays at five entries.
	 */
	public static final HashMap<String, Integer> severityIcons = new HashMap<>();

    public Alert warning;
    public boolean active;
    public boolean serviceAvailable = true;
    public boolean hasWarning = false;

    public ImageButton button;
    public ImageView symbol;

    public StatusIndicatorView(Context context) {
        super(context);

        inflate(context, R.layout.view_status_indicator, this);

		severityIcons.put("clear", R.drawable.bg_status_indicator_severity_none);
		severityIcons.put("minor", R.drawable.bg_status_indicator_severity_info);
		severityIcons.put("moderate", R.drawable.bg_status_indicator_severity_moderate);
		severityIcons.put("severe", R.drawable.bg_status_indicator_severity_severe);
		severityIcons.put("extreme", R.drawable.bg_status_indicator_severity_extreme);

        this.button = (ImageButton) findViewById(R.id.button);
        this.symbol = (ImageView) findViewById(R.id.symbol);
    }

    public final void updateViews() {
    	Log2.root.verbose("updateViews: warning=%s (service avail %s)", this.warning, this.serviceAvailable);

        Context context = getContext();
        String label;
    	// The "unknown" background stays only when the view is inactive or has no service and no
    	// warning, or shows a warning of a severity it does not know.
    	int iconID = R.drawable.bg_status_indicator_severity_unknown;
        int symbolID;

    	// Both flags are needed. hasWarning turns true on the first setWarning call, even for a
    	// null alert, so an inactive view, or one never given a warning, shows a transparent
    	// symbol and an empty description.
    	if(this.active && this.hasWarning) {

    		// With a null alert, a missing service gives the no-service label and special symbol.
    		// With the service up, the final else shows the no-warning label, the checkmark and
    		// the none background.
    		if(!this.serviceAvailable && this.warning == null) {
    			label = context.getString(R.string.no_service);
    			symbolID = R.drawable.icn_sonderfall;

    		} else if(this.warning != null) {

    		    String eventString = this.warning.getEventType();

    		    // The label falls back in order: the alert's event type, then the string resource
    		    // eventstring_ plus the event code (code 42 looks up eventstring_42), then
    		    // eventstring_other.
    		    if(eventString == null || eventString.length() == 0) {
                    eventString = ResourceUtil.getStringResourceByName2(context, "eventstring_" + this.warning.getEventCode());
                    if(eventString == null || eventString.length()==0) {
                        eventString = ResourceUtil.getStringResourceByName2(context, "eventstring_other");
                    }
                }
    			// Info is checked before all-clear, so an alert that is both is shown as info.
    			if(this.warning.isInfo()) {

    				iconID = R.drawable.bg_status_indicator_severity_info;
    				symbolID = R.drawable.icn_publicinfo;
    				label = context.getString(R.string.cdesc_information, eventString);

    			} else if(this.warning.isClear()) {

    				symbolID = DensityUtils.getEventIconResource(getContext(), this.warning.getEventCode());

    				iconID = R.drawable.bg_status_indicator_severity_none;
    				label = context.getString(R.string.cdesc_allclearfor, eventString);

    			} else {

    				// A severity that is none of the five keys in severityIcons keeps the "unknown"
    				// background.
    				iconID = severityIcons.getOrDefault(this.warning.getSeverity(), iconID);

    				symbolID = DensityUtils.getEventIconResource(getContext(), this.warning.getEventCode());
    				label = eventString;
    			}

    		} else {

    			iconID = R.drawable.bg_status_indicator_severity_none;
    			label = context.getString(R.string.no_warning);
    			symbolID = R.drawable.icn_checkmark;
    		}

    	} else {

    		symbolID = android.R.color.transparent;
    		label = "";
    	}

		this.button.setImageResource(iconID);
		this.symbol.setImageResource(symbolID);
		this.button.setContentDescription(label);
    }

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();

		Object[] a = {};
		Log2.root.verbose("onFinishInflate()", a);
		this.button = (ImageButton) findViewById(R.id.button);
		this.symbol = (ImageView) findViewById(R.id.symbol);

		updateViews();
    }

	public void setActive(boolean active) {
		this.active = active;

		// Skipping the redraw until the button has been looked up keeps updateViews away from null
		// views.
		if (this.button != null) {
			updateViews();
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		// The inner button gets the same enabled state, so a disabled view also stops its button
		// from taking clicks.
		if(this.button != null) {
			this.button.setEnabled(enabled);
		}
	}

	public void setServiceAvailable(boolean available) {
		this.serviceAvailable = available;

		if(this.button != null) {
			updateViews();
		}
	}

	public void setWarning(Alert alert) {
		String tag = "setWarning( " + alert + " )";
		Object[] a = {};
		Log2.root.debug(tag, a);

		this.hasWarning = true; // explicitly set warning meta data
		this.warning = alert;

		if (this.button != null) {
			updateViews();
		}
	}
}
