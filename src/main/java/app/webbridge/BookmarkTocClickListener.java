/*
 * Sends a tap on a thumbnail to the page: the text of the tapped view's R.id.tv becomes the
 * argument of window.book_marks_goto, which is run through the WebView's loadUrl.
 */
package app.webbridge;

import android.view.View;
import android.widget.TextView;

import com.norvedor.edugames.MainActivity;
import com.norvedor.edugames.R;

public class BookmarkTocClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public BookmarkTocClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        TextView tvNumber = view.findViewById(R.id.tv);
        String tnum = "" + tvNumber.getText();
        String js = "javascript:window.book_marks_goto(" + tnum + ")";
        activity.invokeMethod(activity.webView, "loadUrl", js);
    }
}
