/*
 * Runnable that calls zoomOutWebView on the controller's activity when run.
 */
package app.webbridge;

import com.norvedor.edugames.MainActivity;

public class ZoomResetter implements Runnable {
    public final MainActivity.AudioPlayers controller;

    public ZoomResetter(MainActivity.AudioPlayers controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.activity.zoomOutWebView();
    }
}
