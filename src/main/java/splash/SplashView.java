/*
 * The main screen drives its splash only through these two calls.
 */
package splash;

/**
 * What the main screen needs from its splash: a status label and a progress it can hide.
 */
public interface SplashView {
    void setLabelText(int text);

    void hideProgress();
}
