/*
 * Interface the start-up tasks call to show an info resource on the splash screen or to remove it.
 */
package detail;

/**
 * Lets the start-up tasks update or remove the splash screen.
 */
public interface SplashController {
    void setSplashScreenInfo(int resid);

    void removeSplashScreen();
}
