/*
 * Feeds a two-level list in which each group is one JSON object of items and its children are the
 * objects in that group's "theme" array. Both levels show the name from "name" and the number from
 * "s". Groups and children share one row layout: group rows show the triangle only while expanded,
 * and child rows always hide it and take a light blue background. Ids are the positions themselves
 * and are declared stable, so an id stays with its item only while the list keeps its order.
 */
package app.menu.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norvedor.edugames.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentTreeAdapter extends BaseExpandableListAdapter {

    public Context context;
    /**
     * Held by reference and read on every call, so the list reflects changes to it whenever it
     * next asks for counts and views.
     */
    public List<JSONObject> items;

    public ContentTreeAdapter(Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        //The child theme JSON object
        JSONObject pr = items.get(groupPosition);
        // Returns the raw array entry, or null when the group has no "theme" array;
        // getChildrenCount reports 0 for such a group, so the list asks it for no children.
        JSONArray jtopic;
        try {
            jtopic = pr.getJSONArray("theme");
            return jtopic.get(childPosition);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        //The child's position is its id
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean toggleState, View view,
                             ViewGroup viewgroup) {
        // The cast requires every "theme" entry to be a JSON object.
        JSONObject topic = (JSONObject) getChild(groupPosition, childPosition);
        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.menu_content_item, null);
        }

        TextView tv_name = view.findViewById(R.id.tv_name);
        TextView tv_num = view.findViewById(R.id.tv_num);
        ((View) tv_name.getParent()).setBackgroundColor(Color.rgb(200, 233, 239));

        View triangle = view.findViewById(R.id.triangle);
        triangle.setVisibility(View.GONE);

        try {
            tv_name.setText(topic.getString("name"));
            tv_num.setText(topic.getString("s"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONObject pr = items.get(groupPosition);
        JSONArray jtopic;
        try {
            // A group without a "theme" array counts as having no children instead of failing.
            jtopic = pr.getJSONArray("theme");
            return jtopic.length();
        } catch (JSONException e) {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        //The group JSON object
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        //No. of groups
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        //The group's position is its id
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        JSONObject pr = items.get(groupPosition);
        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.menu_content_item, null);
        }

        // The triangle marks an expanded group and is toggled on every bind, so a reused group row
        // never keeps a stale state.
        if(isExpanded)
            view.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.triangle).setVisibility(View.GONE);

        TextView tv_name = view.findViewById(R.id.tv_name);
        TextView tv_num = view.findViewById(R.id.tv_num);
        try {
            tv_name.setText(pr.getString("name"));
            tv_num.setText(pr.getString("s"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        //Whether the same Id will point to the same object
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        //Allows the child at the specified position to be selected.
        return true;
    }

}
