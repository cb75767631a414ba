/*
 * Shows the bookmarks panel when run: it closes the side menu, checks the bookmarks button and
 * then passes that button to book_menu_btn_bmarks_click, so the handler already sees it checked.
 */
package app.webbridge;

import android.widget.CompoundButton;

import com.norvedor.edugames.MainActivity;
import com.norvedor.edugames.R;

public class BookmarkOpener implements Runnable {
    public final int position;
    public final MainActivity.AudioPlayers controller;

    public BookmarkOpener( MainActivity.AudioPlayers controller, int position) {
        this.controller = controller;
        this.position = position;
    }

    @Override
    public void run() {
        MainActivity activity = controller.activity;
        activity.showSideMenu(false);
        ((CompoundButton) activity.findViewById(R.id.book_menu_btn_bmarks)).setChecked(true);
        activity.book_menu_btn_bmarks_click(activity.findViewById(R.id.book_menu_btn_bmarks));
    }
}
