/*
 * Shows search hits as flat rows, each with its text from "text" and its page from "page", using
 * the same row layout as the contents tree. Every bind resets the row to a transparent background,
 * hides the expand triangle and fixes the first child's height, so a reused row always looks the
 * same.
 */
package app.menu.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvedor.edugames.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsAdapter extends ArrayAdapter<JSONObject> {
    public SearchResultsAdapter(Context context, List<JSONObject> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        JSONObject data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_content_item, parent, false);
        }

        TextView tv_name = convertView.findViewById(R.id.tv_name);
        TextView tv_num = convertView.findViewById(R.id.tv_num);
        convertView.setBackgroundColor(Color.TRANSPARENT);

        View triangle = convertView.findViewById(R.id.triangle);
        triangle.setVisibility(View.GONE);

        ViewGroup cView = (ViewGroup) convertView;

        // Layout param heights are in pixels, so this is 60 px whatever the screen density;
        // setLayoutParams is then called so the new height is applied in a layout pass.
        cView.getChildAt(0).getLayoutParams().height = 60;
        cView.getChildAt(0).setLayoutParams(cView.getChildAt(0).getLayoutParams());

        try {
            tv_name.setText(data.getString("text"));
            tv_num.setText(data.getString("page"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Return the completed view to render on screen
        return convertView;
    }

}
