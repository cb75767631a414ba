/*
 * Opens the bookmark behind a tapped row. The row's tag gives its position, the list gives the
 * JSON object at that position, and its "page" value is passed to window.book_marks_goto through
 * the activity's invokeMethod on the WebView.
 */
package app.webbridge;

import android.view.View;
import android.widget.ListView;

import com.norvedor.edugames.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final ListView listView;

    public BookmarkClickListener(MainActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void onClick(View view) {
        // The tag is the row position set in BookmarksAdapter.getView. A view without an Integer
        // tag fails at this cast.
        int position = (Integer) view.getTag();

        JSONObject item = (JSONObject) listView.getItemAtPosition(position);
        try {
            // The page is put into the script unquoted, so it has to be a valid JavaScript
            // expression such as a number.
            String tnum = "" + item.getString("page");
            activity.invokeMethod(activity.webView, "loadUrl", "javascript:window.book_marks_goto(" + tnum + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
