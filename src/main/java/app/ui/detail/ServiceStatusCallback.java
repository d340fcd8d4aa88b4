/*
 * Updates the fragment's service indicators from a map of service key to label. With no non-empty
 * label the place details are marked as having no service. Otherwise each indicator view tagged
 * with a key whose label is non-empty is enabled and labeled.
 */
package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;
import de.fraunhofer.fokus.android.telderio.ui.views.ServiceIndicatorView;

import java.util.Map;

import app.log.Log2;
import app.task.CompletionHandler;

public final class ServiceStatusCallback implements CompletionHandler<Map<String, String>>
{
	public final AlertDetailFragment fragment;

	public ServiceStatusCallback(final AlertDetailFragment c)
	{
		fragment = c;
	}

	@Override
	public final void onSuccess2(Map<String, String> data)
	{
		Log2.root.debug("updateServiceIndicators: having services %s", data);
		// a service counts as available if at least one entry has a label
		boolean enableService = false;
		// A null map counts as no service.
		if (data != null)
			for (String value : data.values())
			{
				if (value != null && !value.isEmpty())
				{
					enableService = true;
					break;
				}
			}

		if (!enableService)
			fragment.placeDetailsView.setServiceAvailable(false);
		else
			for (final Map.Entry<String, String> entry : data.entrySet())
			{
				final String k = entry.getKey();
				final ServiceIndicatorView iv = fragment.serviceIndicators != null ? (ServiceIndicatorView) fragment.serviceIndicators.findViewWithTag(k) : null;
				// Keys without a matching tagged view, or with empty labels, leave their views
				// unchanged rather than disabled; {a="", b="Fire"} enables only the view tagged b.
				if (iv != null)
				{
					final String value = entry.getValue();
					if (value != null && !value.isEmpty())
					{
						iv.setEnabled(true);
						iv.setLabel(value);
					}
				}
			}
	}

	@Override
	public final void onFailure2(Map<String, String> data, Throwable exception)
	{
		Log2.root.errorWithException(exception, "Could not update service status");
	}
}
