/*
 * Robolectric tests for the activity's page buttons, side menu and its panels. Each test drives
 * the UI by clicks or by the `media` bridge calls the page script makes, then checks view state
 * and the last javascript: URL loaded into the shadowed web view. Before translation or alpha is
 * checked, idle advances the clock so animated values have settled. The dictionary and thumbnail
 * tests first write a script under www and request it, so that the client holds the parsed data
 * before the bridge builds the panel.
 */
package com.norvedor.edugames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Page buttons, side menu and its panels. */
public class MenuTest extends AppTestBase {
    /**
     * Two sections, yet contents expects a single group; the theme's s value 3 becomes the page in
     * book_marks_goto(3).
     */
    private static final String STRUCTURE = "{\"structure\":["
            + "{\"name\":\"Розділ 1\",\"s\":\"1\",\"theme\":[{\"name\":\"Тема 1\",\"s\":\"3\"}]},"
            + "{\"name\":\"Прихований\",\"s\":\"9\",\"hide_from_content\":false}]}";
    /**
     * Base64 image data used for every thumbnail; the tests only check that a drawable results
     * from it.
     */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * BUTTONS and PANELS are index-aligned: button i opens panel i, and panelsAreExclusive depends
     * on that pairing.
     */
    private static final int[] BUTTONS = {R.id.book_menu_btn_content, R.id.book_menu_btn_bmarks,
            R.id.book_menu_btn_search, R.id.book_menu_btn_thumbs, R.id.book_menu_btn_dict};
    private static final int[] PANELS = {R.id.side_menu_content, R.id.side_menu_bmarks,
            R.id.side_menu_search, R.id.side_menu_thumbs, R.id.side_menu_dict};

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Reads the checked state of a menu toggle, which mirrors whether its panel or the menu is
     * open.
     */
    private boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Panels are judged by translationX: 100dp when open and -400dp when closed.
     */
    private float x(int id) {
        return activity.findViewById(id).getTranslationX();
    }

    @Test
    public void pageButtons() throws Exception {
        // The views are looked up before openBook so that visibility can be compared before and
        // after the book is shown.
        View indicator = activity.findViewById(R.id.txt_pg_layout);
        View next = activity.findViewById(R.id.btn_pg_next);
        View prev = activity.findViewById(R.id.btn_pg_prev);
        openBook();
        assertTrue(next.isShown() && prev.isShown());
        click(R.id.btn_pg_next);
        assertEquals("javascript:next_btn_click()", web.getLastLoadedUrl());
        // The page indicator appears on a page turn, is still fully opaque after 1.1 s, and is
        // gone after a further 3.1 s, which is 4.2 s in total.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        idle(1100);
        assertEquals(1, indicator.getAlpha(), 0);
        idle(3100);
        assertEquals(View.GONE, indicator.getVisibility());
        click(R.id.btn_pg_prev);
        assertEquals("javascript:prev_btn_click()", web.getLastLoadedUrl());
        // Returning to the index hides both page arrows.
        backOnIndex();
        assertFalse(next.isShown() || prev.isShown());
    }

    @Test
    public void sideMenu() {
        float dp = activity.density;
        // Opening the menu slides leftBar from -100dp to 0 and brings its alpha to 1.
        click(R.id.btn_menu);
        idle(1100);
        assertEquals(0, activity.leftBar.getTranslationX(), 0);
        assertEquals(1, activity.leftBar.getAlpha(), 0);
        click(R.id.book_menu_btn_content);
        // The content and text toggles exclude each other, and choosing text tells the page
        // go_side_menu('text'); choosing bookmarks after it sends 'none'.
        click(R.id.book_menu_btn_text);
        assertEquals("javascript:window.go_side_menu('text')", web.getLastLoadedUrl());
        assertFalse(checked(R.id.book_menu_btn_content));
        click(R.id.book_menu_btn_bmarks);
        assertEquals("javascript:window.go_side_menu('none')", web.getLastLoadedUrl());
        assertFalse(checked(R.id.book_menu_btn_text));
        // Closing the menu slides leftBar back to -100dp and puts any open panel at -400dp.
        click(R.id.btn_menu);
        assertFalse(checked(R.id.btn_menu));
        idle(1100);
        assertEquals(-100 * dp, activity.leftBar.getTranslationX(), 0.01);
        assertEquals(-400 * dp, x(R.id.side_menu_bmarks), 0.01);
    }

    @Test
    public void panelsAreExclusive() {
        float dp = activity.density;
        // For each button in turn, only that button is checked and only its panel sits at 100dp.
        // For example, open=2 leaves search at 100*dp and every other panel at -400*dp.
        for (int open = 0; open < BUTTONS.length; open++) {
            click(BUTTONS[open]);
            idle(1100);
            for (int i = 0; i < BUTTONS.length; i++) {
                assertEquals(i == open, checked(BUTTONS[i]));
                assertEquals((i == open ? 100 : -400) * dp, x(PANELS[i]), 0.01);
            }
        }
        // Clicking the button of the panel that is already open closes that panel.
        click(BUTTONS[BUTTONS.length - 1]);
        idle(1100);
        assertEquals(-400 * dp, x(PANELS[BUTTONS.length - 1]), 0.01);
    }

    @Test
    public void contents() {
        media.init_zmist(STRUCTURE);
        ExpandableListView list = activity.findViewById(R.id.side_menu_content_list);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, activity.leftBar.getVisibility());
        list.expandGroup(0);
        // After group 0 is expanded, flat position 1 is its first child, the theme with s=3.
        list.performItemClick(null, 1, 0);
        assertEquals("javascript:window.book_marks_goto(3)", web.getLastLoadedUrl());
    }

    @Test
    public void bridgeGuardsAndBadJson() {
        // An empty structure string leaves the list without an adapter.
        media.init_zmist("");
        assertNull(((ExpandableListView) activity.findViewById(R.id.side_menu_content_list)).getExpandableListAdapter());
        // A structure whose array holds a non-object (5) still yields one group but leaves leftBar
        // INVISIBLE.
        media.init_zmist("{\"structure\":[{\"name\":\"Розділ\"}, 5]}");
        assertEquals(View.INVISIBLE, activity.leftBar.getVisibility());
        assertEquals(1, ((ExpandableListView) activity.findViewById(R.id.side_menu_content_list))
                .getExpandableListAdapter().getGroupCount());
        media.side_menu_search_results("");
        assertNull(((ListView) activity.findViewById(R.id.side_menu_search_list)).getAdapter());
        // A bookmark keyed by a non-numeric "x" produces no rows.
        media.init_bookmarks("{\"x\":{\"t\":\"a\"}}");
        assertEquals(0, ((ListView) activity.findViewById(R.id.side_menu_bmarks_list)).getAdapter().getCount());
    }

    @Test
    public void dictionary() throws Exception {
        file("www/books/1/dictionary.js", "var dictionary = {\"letters\":[{\"t\":\"А\",\"words\":"
                + "[{\"t\":\"абетка\",\"d\":\"алфавіт\"}]},{\"t\":\"Б\",\"words\":[]}]}");
        // Requesting dictionary.js makes the client parse it, so init_zmist can fill the letter
        // grid.
        request("https://learn.portal.example/www/books/1/dictionary.js");
        media.init_zmist(STRUCTURE);
        GridView grid = activity.findViewById(R.id.side_menu_dict_grid);
        ListAdapter letters = grid.getAdapter();
        assertEquals(2, letters.getCount());
        View a = letters.getView(0, null, grid);
        View b = letters.getView(1, null, grid);
        // A letter with words is drawn at full alpha, and an empty letter at 0.5.
        assertEquals(1, a.findViewById(R.id.tv_name).getAlpha(), 0);
        assertEquals(0.5, b.findViewById(R.id.tv_name).getAlpha(), 0);

        grid.performItemClick(a, 0, 0);
        assertEquals("А", text(activity.findViewById(R.id.side_menu_dict_letter)));
        ListView words = activity.findViewById(R.id.side_menu_dict_list);
        // Words are listed as "word - definition".
        assertEquals("абетка - алфавіт", text(words.getAdapter().getView(0, null, words)));
        View cell = ((ViewGroup) a).getChildAt(0);
        // The selected letter's cell turns white; selecting another letter resets it to colour 0.
        assertEquals(Color.WHITE, ((ColorDrawable) cell.getBackground()).getColor());
        grid.performItemClick(b, 1, 1);
        assertEquals(0, ((ColorDrawable) cell.getBackground()).getColor());
        // Reusing b's view for letter A resets the alpha to A's value of 1, so recycled cells
        // don't keep the dimming.
        assertEquals(1, letters.getView(0, b, grid).findViewById(R.id.tv_name).getAlpha(), 0);
    }

    /**
     * Writes a thumbs.js with three pages sharing one image and requests it so the data is loaded,
     * then calls init_thumbs with the first and last page.
     */
    private LinearLayout thumbs(String first, String last) throws Exception {
        file("www/books/1/thumbs.js", "thumbs = {\"1.jpg\":\"" + PNG + "\",\"2.jpg\":\"" + PNG + "\",\"3.jpg\":\"" + PNG + "\"}");
        request("https://learn.portal.example/www/books/1/thumbs.js");
        media.init_thumbs(first, last);
        return activity.findViewById(R.id.side_menu_thumbs_list);
    }

    @Test
    public void thumbnails() throws Exception {
        LinearLayout rows = thumbs("1", "3");
        assertEquals(3, rows.getChildCount());
        // On a phone each row holds one thumbnail, so row 1 carries page "2".
        View second = ((ViewGroup) rows.getChildAt(1)).getChildAt(0);
        assertEquals("2", text(second.findViewById(R.id.tv)));
        assertNotNull(((ImageView) second.findViewById(R.id.iv)).getDrawable());
        second.performClick();
        assertEquals("javascript:window.book_marks_goto(2)", web.getLastLoadedUrl());
        // Empty bounds leave the existing rows as they were.
        media.init_thumbs("", "");
        assertEquals(3, rows.getChildCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void thumbnailsOnTabletsSitTwoARow() throws Exception {
        // A tablet-sized screen shows this toast on start and lays thumbnails two to a row: three
        // pages give rows of 2 and 1.
        assertTrue(toasts().contains("Планшет діагональ >= 6.5\" "));
        LinearLayout rows = thumbs("1", "3");
        assertEquals(2, rows.getChildCount());
        assertEquals(2, ((ViewGroup) rows.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) rows.getChildAt(1)).getChildCount());
    }

    @Test
    public void bookmarks() throws Exception {
        // Rows are ordered by numeric page, giving 3 12 100 rather than the string order 100 12 3.
        media.init_bookmarks("{\"12\":{\"t\":\"Друга\"},\"3\":{\"t\":\"Перша\"},\"100\":{\"t\":\"Третя\"}}");
        ListView list = activity.findViewById(R.id.side_menu_bmarks_list);
        ListAdapter marks = list.getAdapter();
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < marks.getCount(); i++) {
            pages.append(((JSONObject) marks.getItem(i)).getString("page")).append(' ');
        }
        assertEquals("3 12 100 ", pages.toString());
        ViewGroup row = (ViewGroup) marks.getView(1, null, list);
        row.performClick();
        assertEquals("javascript:window.book_marks_goto(12)", web.getLastLoadedUrl());

        // The toggle reveals the edit area, child 1 of the row.
        row.findViewById(R.id.toggle).performClick();
        assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
        ((EditText) row.findViewById(R.id.edittext)).setText("Моя 'закладка' \\ 2");
        row.findViewById(R.id.btn_sv).performClick();
        // Saving escapes backslashes and single quotes for the single-quoted JS argument and
        // updates the row title to the raw text.
        assertEquals("javascript:window.book_marks_save('12','Моя \\'закладка\\' \\\\ 2')", web.getLastLoadedUrl());
        assertEquals("Моя 'закладка' \\ 2", text(row.findViewById(R.id.tv_name)));

        // Opening bookmarks from the page checks both the menu and the bookmarks toggle and slides
        // that panel to 100dp.
        media.init_bookmarks_open(1);
        assertTrue(checked(R.id.btn_menu));
        assertTrue(checked(R.id.book_menu_btn_bmarks));
        idle(1100);
        assertEquals(100 * activity.density, x(R.id.side_menu_bmarks), 0.01);
    }

    @Test
    public void search() {
        media.init_zmist(STRUCTURE);
        EditText field = activity.findViewById(R.id.side_menu_search_edittext);
        field.setText("a\"b\\c");
        // The query is sent as a double-quoted JS string with its quote and backslash escaped.
        assertEquals("javascript:window.side_menu_search_change(\"a\\\"b\\\\c\")", web.getLastLoadedUrl());
        media.side_menu_search_results("[{\"text\":\"перше\",\"page\":\"12\"},{\"text\":\"друге\",\"page\":\"15\"}]");
        assertEquals("Результати: 2", text(activity.findViewById(R.id.side_menu_search_results)));
        ListView list = activity.findViewById(R.id.side_menu_search_list);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("перше", text(first.findViewById(R.id.tv_name)));

        List<String> engine = recordEngine();
        // The first click on a result only goes to its page. A second click on the same result
        // also runs findAllAsync with the raw query, and another result goes to page 15.
        list.performItemClick(first, 0, 0);
        assertEquals("javascript:window.side_menu_search_goto({page:12})", web.getLastLoadedUrl());
        assertFalse(engine.stream().anyMatch(call -> call.startsWith("findAllAsync")));
        list.performItemClick(first, 0, 0);
        assertTrue(engine.contains("findAllAsync[a\"b\\c]"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("javascript:window.side_menu_search_goto({page:15})", web.getLastLoadedUrl());
    }
}
