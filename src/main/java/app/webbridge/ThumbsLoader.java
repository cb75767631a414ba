/*
 * Fills the side menu's thumbnail list for pages startPage to endPage, both inclusive, from Base64
 * images stored in the activity's dataJson under keys such as "12.jpg". Each tile shows its page
 * number and opens that page through BookmarkTocClickListener. Tiles go one per row, or two per
 * row on tablets.
 */
package app.webbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvedor.edugames.MainActivity;
import com.norvedor.edugames.R;

import org.json.JSONException;

public class ThumbsLoader implements Runnable {
    public final String startPage;
    public final String endPage;
    public final MainActivity.AudioPlayers controller;

    public ThumbsLoader(MainActivity.AudioPlayers controller, String startPage, String endPage) {
        this.controller = controller;
        this.startPage = startPage;
        this.endPage = endPage;
    }

    @Override
    public void run() {
        MainActivity activity = controller.activity;

        // Without data the current thumbnails are left as they are.
        if (activity.dataJson == null) {
            return;
        }

        LinearLayout thumbsLayout = activity.findViewById(R.id.side_menu_thumbs_list);

        try {
            // Clearing first makes each run replace the list instead of adding to it.
            thumbsLayout.removeAllViews();
            LinearLayout rowLayout = null;
            // 0 starts a new row; on tablets the next thumbnail shares the row
            int column = 0;
            // If startPage is greater than endPage, nothing is added; a non-numeric bound is
            // caught below, after the list has already been cleared.
            for (int i = Integer.parseInt(startPage); i <= Integer.parseInt(endPage); i++) {
                String imgSrc = "";
                try {
                    imgSrc = activity.dataJson.getString(i + ".jpg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                byte[] imageBytes = Base64.decode(imgSrc, Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                View itemView;
                // On a tablet, for pages 1 to 3: page 1 opens a row and sets column to 1, page 2
                // joins that row and resets column to 0, and page 3 opens a new row. On a phone
                // column stays 0, so every page opens its own row.
                if (column == 0) {
                    rowLayout = new LinearLayout(activity);
                    thumbsLayout.addView(rowLayout);
                    if(activity.isTablet)
                        column = 1;
                } else {
                    column = 0;
                }
                itemView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_thumbs_item, null);
                itemView.setOnClickListener(new BookmarkTocClickListener(activity));
                rowLayout.addView(itemView);


                ImageView iv = itemView.findViewById(R.id.iv);
                iv.setImageBitmap(bm);
                TextView tv = itemView.findViewById(R.id.tv);
                tv.setText(i + "");
            }
        } catch (Exception e) {
            // Any failure, such as an invalid Base64 string, ends the loop and keeps the tiles
            // already added.
            e.printStackTrace();
        }

    }
}
