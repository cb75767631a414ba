/*
 * Passing FLAG_FULLSCREEN as both value and mask turns that one flag on and leaves the window's
 * other flags as they are.
 */
package app.webbridge;

import android.view.WindowManager;

import com.norvedor.edugames.MainActivity;

/**
 * Sets the fullscreen flag on the activity's window.
 */
public class FullscreenFlagRunnable implements Runnable {
    public final MainActivity activity;

    public FullscreenFlagRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
