package app.menu.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvedor.edugames.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryWordAdapter extends ArrayAdapter<JSONObject> {
    public DictionaryWordAdapter(Context context, List<JSONObject> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        JSONObject data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_dict_word_item, parent, false);
        }


        TextView tv_name = convertView.findViewById(R.id.tv_name);

        try {
            // "t" and "d" go into the HTML unescaped, so any markup in them is rendered. For t
            // "cat" and d "animal" the row shows "cat - animal", with "animal" in the fixed
            // colour.
            String text = data.getString("t") + " - <font color='#80809b'>" + data.getString("d") + "</font>";
            tv_name.setText(Html.fromHtml(text));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Return the completed view to render on screen
        return convertView;
    }
}
