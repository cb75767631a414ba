/*
 * Reads the tapped entry back from the list's adapter rather than from the view, and places its
 * "s" value unquoted into the script.
 */
package app.webbridge;

import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.norvedor.edugames.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExpandableListView child click listener for the side menu content list.
 * Navigates the WebView by running window.book_marks_goto(<s>).
 */
public class SideMenuChildClickListener implements ExpandableListView.OnChildClickListener {
    public final MainActivity activity;

    public SideMenuChildClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The cast requires the list's adapter to extend BaseExpandableListAdapter, as
        // ContentTreeAdapter does, whose getChild returns the theme JSON object.
        BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) parent.getExpandableListAdapter();
        JSONObject obj = (JSONObject) adapter.getChild(groupPosition, childPosition);
        try {
            String url = "javascript:window.book_marks_goto(" + obj.getString("s") + ")";
            activity.runJavascript(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning false reports the click as not handled, so the list still runs its default
        // child click handling.
        return false;
    }
}
