/*
 * Binds a list of bookmark JSON objects to rows that show the name from "t" and the number from
 * "page", and lets the user rename a bookmark in place. A tap on a row goes to the listener passed
 * in, which finds its bookmark through the row's position tag. The toggle shows or hides an
 * editor. The save button copies the edited text into the row and sends it, with the row's number,
 * to the page's window.book_marks_save. The context must be a MainActivity, since the keyboard and
 * JavaScript calls cast to it.
 */
package app.menu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norvedor.edugames.MainActivity;
import com.norvedor.edugames.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Attached to a row only when that row is first inflated; the listener relies on the row's tag
     * to know which bookmark was tapped.
     */
    public View.OnClickListener itemClickListener;

    public BookmarksAdapter(Context context, List<JSONObject> bookmarks, View.OnClickListener itemClickListener) {
        super(context, 0, bookmarks);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        JSONObject data = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_bmarks_item, parent, false);
            // Set only on fresh inflation, so a recycled row keeps the listener it got then, while
            // its tag is refreshed on every bind.
            convertView.setOnClickListener(itemClickListener);
        }
        // the tag must follow the row when the view is reused
        convertView.setTag(position);



        TextView tv_name = convertView.findViewById(R.id.tv_name);
        TextView tv_num = convertView.findViewById(R.id.tv_num);
        EditText edittext = convertView.findViewById(R.id.edittext);


        ToggleButton toggle = convertView.findViewById(R.id.toggle);
        // A new listener is set on every bind and replaces the one left from the row's earlier
        // position. Checking shows child 1 of the toggle's grandparent; unchecking first hides the
        // keyboard and then collapses that child with GONE.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(!isChecked)
                    ((MainActivity)getContext()).hideKeyboard();
                ((ViewGroup)compoundButton.getParent().getParent()).getChildAt(1).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });


        ImageButton btn_sv = convertView.findViewById(R.id.btn_sv);
        btn_sv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getContext()).hideKeyboard();
                // The button's grandparent is the row, so the editor, name and number are read
                // from the row when tapped rather than captured at bind time, which keeps them
                // right after the row is reused for another position.
                ViewGroup row = (ViewGroup)(view.getParent().getParent());
                String newName = "" + ((EditText) row.findViewById(R.id.edittext)).getText();
                ((TextView)row.findViewById(R.id.tv_name)).setText(newName);

                // The number shown in tv_num, which came from "page", becomes the first argument
                // and the edited name the second.
                String tnum = "" + ((TextView)row.findViewById(R.id.tv_num)).getText();

                // escape the name for the single-quoted JS string
                String jsName = newName.replace("\\", "\\\\").replace("'", "\\'");
                ((MainActivity)getContext()).runJavascript("javascript:window.book_marks_save('" + tnum + "','" + jsName + "')");
            }
        });


        // Both the label and the editor start from "t"; if a key is missing, the exception is
        // logged and the setText calls after it are skipped.
        try {
            tv_name.setText(data.getString("t"));
            tv_num.setText(data.getString("page"));
            edittext.setText(data.getString("t"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
