/*
 * Runs on the UI thread, posted by JsInterface.side_menu_search_results. It fills the side-menu
 * search list from a JSON array of result objects, sets a SearchClickListener on it, and shows the
 * result count in the header text.
 */
package app.webbridge;

import android.widget.ListView;
import android.widget.TextView;

import com.norvedor.edugames.MainActivity;
import com.norvedor.edugames.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.menu.adapters.SearchResultsAdapter;

public class SearchResultsLoader implements Runnable {
    public final MainActivity.AudioPlayers host;
    public final String json;

    public SearchResultsLoader(MainActivity.AudioPlayers host, String json) {
        this.host = host;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            // A malformed array throws before anything changes. A non-object element throws after
            // the listener is set, leaving the old adapter and count in place. Both errors are
            // only printed.
            JSONArray ja = new JSONArray(json);
            ListView resultsList =
                    host.activity.findViewById(R.id.side_menu_search_list);
            resultsList.setOnItemClickListener(new SearchClickListener(host.activity));
            ArrayList<JSONObject> al = new ArrayList<JSONObject>();
            for (int i = 0; i < ja.length(); i++) {
                al.add(ja.getJSONObject(i));
            }
            resultsList.setAdapter(new SearchResultsAdapter(host.activity, al));
            TextView tv_results =
                    host.activity.findViewById(R.id.side_menu_search_results);
            // The count is the number of objects placed in the adapter, for example "Результати:
            // 3" for three results.
            tv_results.setText("Результати: " + al.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
