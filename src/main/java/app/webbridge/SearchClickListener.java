package app.webbridge;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.norvedor.edugames.MainActivity;
import com.norvedor.edugames.R;

import org.json.JSONObject;

/**
 * Search result item listener. Tapping a row navigates the WebView to the
 * matching page via window.side_menu_search_goto; if the tapped row's page is
 * the one tapped last, the search text is found via findAllAsync instead.
 */
public class SearchClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    public SearchClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = (JSONObject) parent.getItemAtPosition(position);
        try {
            activity.hideKeyboard();
            String num = item.getString("page");

            // lastSearchPage holds the last tapped page. Tapping 12 navigates, tapping 12 again
            // searches the typed text, and tapping 15 navigates again.
            if (num.equals(activity.lastSearchPage)) {
                EditText edittext = activity.findViewById(R.id.side_menu_search_edittext);
                String text = "" + edittext.getText();
                activity.invokeMethod(activity.webView, "findAllAsync", text);
            } else {
                activity.invokeMethod(activity.webView, "loadUrl", "javascript:window.side_menu_search_goto({page:" + num + "})");
            }
            // The page is recorded after either branch.
            activity.lastSearchPage = num;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
