/*
 * Runs on the UI thread, posted by JsInterface.init_bookmarks. It reads a JSON object whose keys
 * are page numbers, orders its entries by numeric page, and puts a BookmarksAdapter with a
 * BookmarkClickListener on the bookmark list. A parse failure is only printed, and the adapter
 * still gets whatever entries were collected before it, which may be none.
 */
package app.webbridge;

import android.widget.ListView;

import com.norvedor.edugames.MainActivity;
import com.norvedor.edugames.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

import app.menu.adapters.BookmarksAdapter;

/**
 * Parses the bookmarks JSON map, sorts bookmarks by page, and assigns the
 * list to the side menu's bookmark ListView.
 */
public class BookmarksLoader implements Runnable {
    /**
     * Only its activity field is read, to find the list view and to build the adapter and
     * listener.
     */
    public final MainActivity.AudioPlayers host;
    /**
     * Raw text from the page. It is parsed in run, not in the constructor, so malformed input only
     * shows up on the UI thread.
     */
    public final String json;

    public BookmarksLoader(MainActivity.AudioPlayers host, String json) {
        this.host = host;
        this.json = json;
    }

    @Override
    public void run() {
        MainActivity activity = host.activity;
        ArrayList<JSONObject> res = new ArrayList<JSONObject>();
        try {
            JSONObject json = new JSONObject(this.json);
            ArrayList<Integer> al = new ArrayList<Integer>();
            for (Iterator iterator = json.keys(); iterator.hasNext();) {
                // A non-numeric key throws before any entry is added, so the list ends up empty.
                al.add(Integer.parseInt(iterator.next() + ""));
            }

            // Sorting as integers gives pages 2, 9, 10, where a string sort would give 10, 2, 9.
            Collections.sort(al);

            for (int i = 0; i < al.size(); i++) {
                String key = al.get(i) + "";
                JSONObject object = json.getJSONObject(key);
                // Writes the key into each bookmark object, so every entry carries its own page
                // number.
                object.put("page", key);
                res.add(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after a parse error, replacing any adapter set by an earlier call.
        ListView bookmarksList = activity
                .findViewById(R.id.side_menu_bmarks_list);
        bookmarksList.setAdapter(
                new BookmarksAdapter(activity, res, new BookmarkClickListener(activity, bookmarksList)));
    }
}
