/*
 * Checked exception with an optional message, for profile operations in this package.
 */
package de.fraunhofer.fokus.android.telderio.profile;

public class ProfileException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProfileException() {
        super();
    }

    public ProfileException(final String detailMessage) {
        super(detailMessage);
    }

}
