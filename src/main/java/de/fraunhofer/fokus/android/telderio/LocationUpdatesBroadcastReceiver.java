/*
 * Declares a receiver for location update broadcasts that takes all of its behaviour from its base
 * class.
 */
package de.fraunhofer.fokus.android.telderio;

import core.app.sdk.common.component.receiver.BaseLocationUpdatesReceiver;

public class LocationUpdatesBroadcastReceiver extends BaseLocationUpdatesReceiver {
}
