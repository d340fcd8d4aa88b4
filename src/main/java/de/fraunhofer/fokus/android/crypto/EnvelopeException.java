/*
 * A final checked exception that declares nothing beyond what Exception provides.
 */
package de.fraunhofer.fokus.android.crypto;

public final class EnvelopeException extends Exception {

}
