/*
 * Updates the header for a new topic. The theme text becomes "title / subtitle", and the page
 * range comes from the neighbouring pages, with first = prevPage + 1 and last = nextPage - 1. The
 * range container is hidden when both ends are equal.
 */
package app.webbridge;

import android.view.View;
import android.widget.TextView;

import com.norvedor.edugames.MainActivity;
import com.norvedor.edugames.R;

public class NewTopicOpener implements Runnable {
    public final String title;
    public final String subtitle;
    public final String prevPage;
    public final String nextPage;
    public final MainActivity.AudioPlayers controller;

    public NewTopicOpener(MainActivity.AudioPlayers controller, String title, String subtitle, String prevPage, String nextPage) {
        this.controller = controller;
        this.title = title;
        this.subtitle = subtitle;
        this.prevPage = prevPage;
        this.nextPage = nextPage;
    }

    @Override
    public void run() {
        controller.activity.themeTextView.setText(title + " / " + subtitle);
        TextView pgPrev = controller.activity.findViewById(R.id.txt_pg_prev);
        // -10 marks a missing end. With prevPage "11" and nextPage "15" the range is 12 to 14 and
        // stays visible; with "11" and "13" both ends are 12, so it is hidden; with both null both
        // stay -10 and it is hidden too.
        int firstPage = -10;
        if (prevPage != null) {
            // A non-numeric value throws NumberFormatException, which is not caught here.
            firstPage = Integer.parseInt(prevPage) + 1;
            pgPrev.setText(firstPage + "");
            controller.activity.showPageIndicator();
        }

        TextView pgNext = controller.activity.findViewById(R.id.txt_pg_next);
        int lastPage = -10;
        if (nextPage != null) {
            lastPage = Integer.parseInt(nextPage) - 1;
            pgNext.setText(lastPage + "");
            controller.activity.showPageIndicator();
        }
        View pgContainer = (View) (pgNext.getParent());
        pgContainer.setVisibility(lastPage == firstPage ? View.GONE : View.VISIBLE);
    }
}
