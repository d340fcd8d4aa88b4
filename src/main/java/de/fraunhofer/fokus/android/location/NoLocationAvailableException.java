/*
 * Checked exception carrying no message or fields of its own.
 */
package de.fraunhofer.fokus.android.location;

public class NoLocationAvailableException extends Exception {
}
