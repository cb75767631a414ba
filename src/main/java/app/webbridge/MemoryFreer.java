/*
 * Runnable that, when run, clears the pending animation, the disappearing children and the drawing
 * cache of the activity's WebView, which it reaches through the controller.
 */
package app.webbridge;

import com.norvedor.edugames.MainActivity;

public class MemoryFreer implements Runnable {
    public final MainActivity.AudioPlayers controller;

    public MemoryFreer(MainActivity.AudioPlayers controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.activity.webView.clearAnimation();
        controller.activity.webView.clearDisappearingChildren();
        controller.activity.webView.destroyDrawingCache();
    }
}
