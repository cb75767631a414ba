/*
 * When a page script closes the WebView window, moves the activity's task to the background
 * instead.
 */
package app.webbridge;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ChromeClient extends WebChromeClient {
    public final JsInterface host;

    public ChromeClient(JsInterface host) {
        super();
        this.host = host;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        host.activity.moveTaskToBack(true);
    }
}
