/*
 * Builds the side menu from a JSON string when run. The visible "structure" entries feed a
 * ContentTreeAdapter whose child taps go to SideMenuChildClickListener. The dictionary is then
 * filled, and the search field is wired to a SearchTextWatcher. The side bar is made visible only
 * when the whole structure parses; on a parse error the tree is still set, holding whatever themes
 * were collected before the error.
 */
package app.webbridge;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import app.menu.adapters.ContentTreeAdapter;

import com.norvedor.edugames.MainActivity;
import com.norvedor.edugames.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsLoader implements Runnable {
    public final String json;
    public final MainActivity.AudioPlayers controller;

    public ContentsLoader(MainActivity.AudioPlayers controller, String json) {
        this.controller = controller;
        this.json = json;
    }

    @Override
    public void run() {

        MainActivity activity = controller.activity;

        List<JSONObject> themes = new ArrayList<>();

        // Collect the themes of "structure" that are not hidden from the content list
        try {
            JSONObject jobject = new JSONObject(json);
            JSONArray jsonArray = jobject.getJSONArray("structure");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject theme = jsonArray.getJSONObject(i);

                // Only the presence of the key counts and its value is never read, so even a false
                // value hides the entry.
                if (!theme.has("hide_from_content")) {
                    themes.add(theme);
                }
            }
            activity.findViewById(R.id.leftbar).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ExpandableListView expandableListView = activity.findViewById(R.id.side_menu_content_list);
        ExpandableListAdapter expandableListAdapter = new ContentTreeAdapter(activity, themes);
        expandableListView.setAdapter(expandableListAdapter);
        expandableListView.setOnChildClickListener(new SideMenuChildClickListener(activity));

        try {
            // A failure here is logged and does not stop the search wiring below.
            activity.populateDictionary();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        EditText searchEditText = activity.findViewById(R.id.side_menu_search_edittext);
        // The page may call this on each load; one watcher replaces the last.
        searchEditText.removeTextChangedListener(activity.searchTextWatcher);
        activity.searchTextWatcher = new SearchTextWatcher(activity);
        searchEditText.addTextChangedListener(activity.searchTextWatcher);
        // Each call sets a new editor action listener, which replaces the previous one.
        searchEditText.setOnEditorActionListener(new NoOpEditorActionListener(activity));

    }
}
