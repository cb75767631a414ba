package app.webbridge;

import android.text.Editable;
import android.text.TextWatcher;

import com.norvedor.edugames.MainActivity;

/**
 * Forwards the side menu search input to the page's search handler as the
 * user types.
 */
public class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public SearchTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on every change, deletions included. Backslashes are escaped before quotes, so a"b
     * becomes a\"b and a\b becomes a\\b.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // escape the input for the double-quoted JS string
        String query = s.toString().replace("\\", "\\\\").replace("\"", "\\\"");
        String url = "javascript:window.side_menu_search_change(\"" + query + "\")";
        activity.invokeMethod(activity.webView, "loadUrl", url);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
