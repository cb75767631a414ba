/*
 * When run, deletes the cef_pak and cef_pak_ files in the given directory and has the activity
 * load the index page. It then starts a Timer that hides the loader after ten seconds.
 */
package app.books;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PageLoadedNotifier implements Runnable {
    public final BookController controller;
    public final String cefDir;

    public PageLoadedNotifier(BookController controller, String cefDir ) {
        this.controller = controller;
        this.cefDir = cefDir;
    }

    @Override
    public void run() {
        (new File(cefDir + "/cef_pak")).delete();
        (new File(cefDir + "/cef_pak_")).delete();
        controller.activity.loadIndexPage();
        final Timer timer = new Timer();
        // The 10000 ms task runs on the timer's own thread, so the view change is posted to the UI
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                controller.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controller.activity
                                .setLoaderVisible(false);
                    }
                });
                // One run only: the timer's thread ends here.
                timer.cancel();
            }
        }, 10000);
    }
}
