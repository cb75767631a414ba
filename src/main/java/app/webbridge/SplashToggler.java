/*
 * Runnable that passes the flag fixed at construction to the activity's setLoaderVisible, so one
 * instance always applies the same visibility.
 */
package app.webbridge;

import com.norvedor.edugames.MainActivity;

public class SplashToggler implements Runnable {
    public final MainActivity.AudioPlayers controller;
    public final boolean visible;

    public SplashToggler(MainActivity.AudioPlayers controller, boolean visible) {
        this.controller = controller;
        this.visible = visible;
    }

    @Override
    public void run() {
        controller.activity.setLoaderVisible(visible);
    }
}
