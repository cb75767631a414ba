package app.menu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvedor.edugames.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dictionary section list. Each item needs "t". Sections without a non-empty "words" array are
 * drawn dimmed.
 */
public class DictionaryAdapter extends ArrayAdapter<JSONObject> {
    public DictionaryAdapter(Context context, List<JSONObject> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        JSONObject data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_dict_item, parent, false);
        }


        TextView tv_name = convertView.findViewById(R.id.tv_name);

        try {
            tv_name.setText(data.getString("t"));
            // The alpha is reset because a reused view may still carry the 0.5 alpha of another
            // row.
            tv_name.setAlpha(1.0F);

            if(!data.has("words") ||  data.getJSONArray("words").length() == 0)
                tv_name.setAlpha(0.5F);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Return the completed view to render on screen
        return convertView;
    }
}
