/*
 * Shows the loader and makes the top bar, the next and previous page buttons and the webview top
 * margin visible. It changes views, so it belongs on the UI thread.
 */
package app.books;

import android.view.View;

import com.norvedor.edugames.R;

public class ShowUiRunnable implements Runnable {
    public final BookController controller;

    public ShowUiRunnable(BookController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.activity.setLoaderVisible(true);
        // A book page gets back the chrome that the index page hides.
        controller.activity.topBar.setVisibility(View.VISIBLE);
        controller.activity.findViewById(R.id.btn_pg_next).setVisibility(View.VISIBLE);
        controller.activity.findViewById(R.id.btn_pg_prev).setVisibility(View.VISIBLE);
        controller.activity.findViewById(R.id.webview_topmargin).setVisibility(View.VISIBLE);
    }
}
