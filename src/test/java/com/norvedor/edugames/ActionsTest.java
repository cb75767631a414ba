/*
 * Robolectric tests that act on the launched MainActivity from AppTestBase through its own layout
 * and menus, then read the results back from shadows. The checked results are the WebView's last
 * loaded URL or evaluated script, the next started intent, the clipboard, files in Downloads and
 * view properties. Script replies are fed by hand through the last evaluation callback, so each
 * reply has to follow the action that asked for it. Animated results are read only after idle has
 * moved the paused main-looper clock past the animation.
 */
package com.norvedor.edugames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import app.books.BookController;
import app.menu.adapters.PrintPdfAdapter;
import app.ui.effects.ViewEffects;

import com.norvedor.CanvasView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Selected text, the book print menu, the top bar, the drawing view and the view helpers. */
public class ActionsTest extends AppTestBase {

    /**
     * Copy and print both evaluate a script and act only when its reply arrives; note just loads a
     * page script.
     */
    @Test
    public void selectedText() throws Exception {
        // The WebView starts a selection as a floating action mode; its window hands it to the app.
        ActionMode mode = webView.startActionMode(new ActionMode.Callback2() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        // The menu is read from the mode the activity's window returned, so these items are the
        // ones the app's own callback added.
        Menu menu = mode.getMenu();
        assertEquals("Копіювати", menu.findItem(R.id.text_panel_copy).getTitle().toString());
        assertEquals("Друкувати", menu.findItem(R.id.text_panel_print).getTitle().toString());
        assertEquals("Нотатка", menu.findItem(R.id.text_panel_note).getTitle().toString());
        menu.performIdentifierAction(R.id.text_panel_copy, 0);
        // The reply is a JSON string literal, so its quotes have to be stripped before the text
        // reaches the clipboard, as the next assertion checks.
        assertEquals(activity.selectionScript, web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Виділений текст\"");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Виділений текст", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu.performIdentifierAction(R.id.text_panel_note, 0);
        assertEquals("javascript:window.side_menu_text_note()", web.getLastLoadedUrl());

        // The host's print service: it receives the adapter that the app hands to PrintManager,
        // whose context on Android is the activity that asked for it.
        PrintManager printing = activity.getSystemService(PrintManager.class);
        // PrintManager.print reads its package name from mContext and sends the job through
        // mService, so replacing both catches the job without a print service.
        ReflectionHelpers.setField(printing, "mContext", activity);
        Object[] printed = new Object[1];
        // Every call that reaches this fake service is taken as the print call; its second
        // argument is the delegate holding the app's adapter in mDocumentAdapter.
        ReflectionHelpers.setField(printing, "mService", Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
                    printed[0] = ReflectionHelpers.getField(args[1], "mDocumentAdapter");
                    return null;
                }));
        menu.performIdentifierAction(R.id.text_panel_print, 0);
        // This reply goes to the print action's callback, which builds the PrintPdfAdapter with
        // the decoded text.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Текст для друку\"");
        PrintPdfAdapter adapter = (PrintPdfAdapter) printed[0];
        assertEquals("Текст для друку", adapter.text);
        PrintDocumentInfo[] layout = new PrintDocumentInfo[1];
        // An A4 page at 300 dpi with no margins; the short text fits on it, so the laid-out
        // document reports 1 page. The old attributes and extras are null.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        layout[0] = info;
                    }
                }, null);
        assertEquals(1, layout[0].getPageCount());
    }

    /**
     * BookController.bookId is static, so it is set before the click for the print menu to read.
     * The negative button is the one that opens the PDF, and the dialog is returned so callers can
     * check that it closed.
     */
    private AlertDialog openPdfFromPrintMenu(String book) {
        BookController.bookId = book;
        click(R.id.book_menu_btn_print);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Меню друку книги", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(50); // the dialog hands the click on through its handler
        return dialog;
    }

    /**
     * The source bytes need not form a real PDF, because only a byte-for-byte copy to Downloads as
     * ebook_6.pdf and an ACTION_VIEW intent on its file URI are checked.
     */
    @Test
    public void bookPrintMenu() throws Exception {
        byte[] pdf = "%PDF-1.4 book".getBytes();
        // The Downloads folder is created so that the copy has a place to be written.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        file("books/6/materials/storage/book/book.pdf", pdf);
        AlertDialog dialog = openPdfFromPrintMenu("6");
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ebook_6.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(copy.toPath()));
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(copy), viewer.getData());
        assertFalse(dialog.isShowing());
    }

    /**
     * No PDF is written for book 7, so no viewer intent is started, yet the dialog still closes.
     */
    @Test
    public void bookPrintMenuOpensNothingWithoutThePdf() {
        AlertDialog dialog = openPdfFromPrintMenu("7");
        assertNull(nextStarted());
        assertFalse(dialog.isShowing());
    }

    /**
     * A book page request makes the top bar show; the later timer reply on the index hides it
     * again.
     */
    @Test
    public void topBar() throws Exception {
        openBook();
        assertTrue(activity.topBar.isShown());
        assertTrue(activity.findViewById(R.id.webview_topmargin).isShown());
        click(R.id.btn_main_catalog);
        Intent catalog = nextStarted();
        assertEquals(Intent.ACTION_VIEW, catalog.getAction());
        assertEquals("http://textbooks.example/catalog/", catalog.getDataString());

        View store = activity.findViewById(R.id.topbar_store_viewer);
        click(R.id.btn_topbar_tobook);
        assertEquals("https://learning.example/www/default.html?tut=1329225", web.getLastLoadedUrl());
        // The store viewer's rotation is animated, so idle(1100) lets it end at 90 degrees around
        // X, edge-on to the viewer.
        idle(1100);
        assertEquals(90, store.getRotationX(), 0);

        ((CompoundButton) activity.findViewById(R.id.btn_menu)).setChecked(true);
        click(R.id.btn_exit_themes);
        assertFalse(((CompoundButton) activity.findViewById(R.id.btn_menu)).isChecked());
        assertEquals("javascript:location.href = 'index.html'", web.getLastLoadedUrl());
        idle(1100);
        assertEquals(0, store.getRotationX(), 0);

        // The exit button sends the task to the back instead of finishing the activity.
        click(R.id.btn_exit);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        backOnIndex();
        assertFalse(activity.topBar.isShown());
    }

    /**
     * Both times are 0 and the meta state is 0; onTouchEvent is called directly, so no touch
     * listener or parent sees the event.
     */
    private static void touch(View view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * NATIVE graphics makes Path.computeBounds measure real geometry.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawingView() {
        CanvasView canvas = new CanvasView(activity, null);
        assertEquals(Paint.Join.ROUND, canvas.paint.getStrokeJoin());
        touch(canvas, MotionEvent.ACTION_DOWN, 0, 0);
        // A move to (3, 4.9) leaves lastY at 0, so CanvasView drops it as too small, while the
        // move to (4, 5) is taken.
        touch(canvas, MotionEvent.ACTION_MOVE, 3, 4.9f);
        assertEquals(0, canvas.lastY, 0);
        touch(canvas, MotionEvent.ACTION_MOVE, 4, 5);
        assertEquals(5, canvas.lastY, 0);
        touch(canvas, MotionEvent.ACTION_MOVE, 14, 9);
        RectF bounds = new RectF();
        canvas.path.computeBounds(bounds, true);
        // The path ends at (9, 7), the midpoint of (4, 5) and (14, 9), so a move adds a curve only
        // as far as halfway toward the new point.
        assertEquals(new RectF(0, 0, 9, 7), bounds);
        touch(canvas, MotionEvent.ACTION_UP, 30, 30);
        canvas.path.computeBounds(bounds, true);
        // The up event finishes the path at the last move point (14, 9), not at the up position
        // (30, 30).
        assertEquals(new RectF(0, 0, 14, 9), bounds);
    }

    @Test
    public void viewHelpers() {
        ToggleButton button = activity.findViewById(R.id.book_menu_btn_dict);
        // The button gets a background of alpha 25 over white, and the view with id leftbar is
        // returned.
        assertSame(activity.leftBar, ViewEffects.colorButtonAndFind(25, 255, 255, 255, button, activity, R.id.leftbar));
        assertEquals(Color.argb(25, 255, 255, 255), ((ColorDrawable) button.getBackground()).getColor());
        ViewPropertyAnimator animator = ViewEffects.checkAndAnimate(button, true, activity, R.id.side_menu_dict);
        assertTrue(button.isChecked());
        // The expected translation of 120 is 40 × 3; idle(200) lets the animation reach its end
        // values.
        ViewEffects.animateSlide(40, 3, animator, 1, 100);
        idle(200);
        View panel = activity.findViewById(R.id.side_menu_dict);
        assertEquals(120, panel.getTranslationX(), 0.01);
        assertEquals(1, panel.getAlpha(), 0);
    }
}
