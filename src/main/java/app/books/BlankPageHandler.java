/*
 * When run, reads the stored view's current url through reflection and writes it to the error log;
 * any exception is printed.
 */
package app.books;

import android.util.Log;
import android.view.ViewGroup;

public class BlankPageHandler implements Runnable {
    public final ViewGroup webView;

    public BlankPageHandler(BookController controller, ViewGroup activeView) {
        this.webView = activeView;
    }

    @Override
    public void run() {
        try {
            // getUrl is looked up by name at run time, so any ViewGroup that exposes it works.
            Object url = webView.getClass().getMethod("getUrl").invoke(webView);
            Log.e("TAGG", url + "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
