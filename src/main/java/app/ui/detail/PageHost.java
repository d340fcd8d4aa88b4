package app.ui.detail;

/**
 * Marks the activity that hosts the alert pages of an {@link AlertPagerAdapter}.
 */
public interface PageHost {
}
