/*
 * Tests of what the app does from launch onward: the first screen, files moved or copied at start,
 * a device with no WebView, deep links, the back key, the books archive in Downloads, full screen,
 * and the page sync driven by the one-second timer. Tests that need files or an intent present at
 * start write them and then call launch again, which builds a new activity and rebinds the
 * shadows. The page sync is answered by hand: timerScriptReply waits until the timer evaluates its
 * script, then each reply is fed to that callback. Work done off the main thread, such as
 * unzipping, is awaited with until, which runs the looper and sleeps in turns.
 */
package com.norvedor.edugames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import app.webbridge.ChromeClient;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Launch, deep link, page sync, back key, books archive and full screen. */
public class LaunchTest extends AppTestBase {

    @Test
    public void launch() throws Exception {
        // The expected label is formatted in the test JVM's default zone and locale from a fixed
        // millisecond value, so the check holds only if the app formats the build date in the same
        // pattern and defaults.
        String date = new SimpleDateFormat("MMM dd yyyy HH:mm").format(new Date(1599935238246L));
        assertEquals("Версія збірки від " + date,
                ((TextView) activity.findViewById(R.id.img_loader_data_zbirky)).getText().toString());
        assertSame(webView, ((ViewGroup) activity.findViewById(R.id.webview_layout)).getChildAt(0));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(client);
        assertNotNull(media);
        assertTrue(web.getWebChromeClient() instanceof ChromeClient);
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertEquals("https://learning.example/www/index.html", page.baseUrl);
        // No www/index.html exists in the files folder yet, so the page data is the not-found
        // message, while the base URL is still the index address.
        assertEquals("file not found: www/index.html", page.data);
        assertEquals(View.INVISIBLE, activity.topBar.getVisibility());
        assertEquals(View.INVISIBLE, activity.leftBar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview_topmargin).getVisibility());
        // Exactly one toast is shown at launch, and it is this one.
        assertEquals(List.of("Смартфон діагональ < 6.5\""), toasts());
        // The font is copied from the assets to the root of the files folder, byte for byte.
        byte[] font = activity.getAssets().open("www/app/resources/fonts/AC Boucle.ttf").readAllBytes();
        assertArrayEquals(font, Files.readAllBytes(new File(activity.getFilesDir(), "AC Boucle.ttf").toPath()));
    }

    @Test
    public void launchLoadsTheIndexFileAndMovesCefPak() throws Exception {
        file("www/index.html", "<h1>Підручники</h1>");
        file("cef_pak", "pak");
        File cache = activity.getCacheDir();
        Files.write(new File(cache, "cef_pak").toPath(), "cached".getBytes());
        // The files were written after the first launch, so a second launch is needed for the app
        // to read them.
        launch(null);
        assertEquals("<h1>Підручники</h1>", web.getLastLoadDataWithBaseURL().data);
        // The old cache went to files/pk; files/cef_pak went to the cache.
        assertEquals("cached", read(new File(activity.getFilesDir(), "pk/cef_pak")));
        assertEquals("pak", read(new File(activity.getCacheDir(), "cef_pak")));
        assertFalse(new File(activity.getFilesDir(), "cef_pak").exists());
    }

    /** A device without a WebView provider: the provider lookup fails inside the WebView constructor. */
    @Implements(WebView.class)
    public static class ShadowWebViewWithoutProvider extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes,
                Map<String, Object> javaScriptInterfaces, boolean privateBrowsing) throws Exception {
            // MissingWebViewPackageException is hidden from apps, so it is reached by reflection
            // and built with its String constructor.
            Constructor<?> missing = Class.forName("android.webkit.WebViewFactory$MissingWebViewPackageException")
                    .getDeclaredConstructor(String.class);
            missing.setAccessible(true);
            // The activity must handle an AndroidRuntimeException that wraps this exception, since
            // this shadow throws it from every WebView constructor.
            throw new AndroidRuntimeException((Exception) missing.newInstance("no WebView package"));
        }
    }

    /**
     * AppTestBase.launch stops at the null WebView, so web, client and media stay unset in this
     * test.
     */
    @Test
    @Config(shadows = ShadowWebViewWithoutProvider.class)
    public void launchWithoutWebViewShowsTheMessageAndLeavesCleanly() {
        assertNull(activity.webView);
        assertEquals("На пристрої немає компонента WebView. Встановіть або оновіть його й запустіть застосунок знову.",
                ((TextView) activity.findViewById(R.id.img_loader_text)).getText().toString());
        // The whole lifecycle must run to destroy without a WebView and without throwing.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void deepLink() {
        Intent catalog = new Intent(Intent.ACTION_VIEW, Uri.parse("https://textbooks.example/catalog"));
        // The manifest must resolve this URL to the app before the test launches it.
        assertNotNull(activity.getPackageManager().resolveActivity(catalog, 0));
        launch(catalog);
        // Toasts stay on the application shadow across launches, so contains is used and not
        // equality.
        assertTrue(toasts().contains("Відкриваю каталог електронних підручників"));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://textbooks.example/catalog/123")));
        assertTrue(toasts().contains("Відкриваю підручник id=123"));
    }

    @Test
    public void pageSync() throws Exception {
        // Before any page has an address, the reply still keeps the page settings.
        assertNull(webView.getUrl());
        // This reply comes before any URL is loaded, yet it still turns zoom support off.
        timerScriptReply().onReceiveValue("null");
        assertFalse(webView.getSettings().supportZoom());
        webView.loadUrl("https://learning.example/www/default.html?id=2");
        ValueCallback<String> reply = timerScriptReply();
        // The reply is kept raw, quotes included, as savedViewIndex.
        reply.onReceiveValue("\"7\"");
        assertEquals("\"7\"", activity.savedViewIndex);
        assertFalse(webView.getSettings().supportZoom());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        activity.leftBar.setVisibility(View.VISIBLE);
        webView.scrollTo(0, 100);
        // A numeric reply hides the left bar and scrolls the page back toward the origin.
        reply.onReceiveValue("10");
        assertEquals(View.INVISIBLE, activity.leftBar.getVisibility());
        // After 300 ms the vertical scroll is only part way from 100 to 0; by 700 ms in all it has
        // reached 0.
        idle(300);
        // Each axis is animated on its own: the vertical scroll moves, the horizontal one stays.
        assertEquals(0, webView.getScrollX());
        assertTrue(webView.getScrollY() > 0 && webView.getScrollY() < 100);
        idle(400);
        assertEquals(0, webView.getScrollY());
    }

    @Test
    public void pageSyncPutsIndexAtOriginWithoutChromeAndKeepsViewIndex() throws Exception {
        webView.loadUrl("https://learning.example/www/index.html");
        activity.leftBar.setVisibility(View.VISIBLE);
        webView.setX(50);
        // On the index page the reply clears savedViewIndex to "", puts the WebView back at x 0
        // and hides the left bar.
        timerScriptReply().onReceiveValue("\"3\"");
        assertEquals("", activity.savedViewIndex);
        assertEquals(0, webView.getX(), 0);
        assertEquals(View.INVISIBLE, activity.leftBar.getVisibility());
        webView.loadUrl("https://learning.example/www/default.html?id=2");
        // A null reply on a book page leaves the cleared value as "".
        timerScriptReply().onReceiveValue("null");
        assertEquals("", activity.savedViewIndex);
    }

    @Test
    public void backKey() {
        webView.loadUrl("https://learning.example/www/index.html");
        // On the index the back key up is consumed and loads nothing new.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("https://learning.example/www/index.html", web.getLastLoadedUrl());
        String page = "https://learning.example/www/default.html?id=1";
        webView.loadUrl(page);
        // On a book page the key down is consumed without loading; only the key up runs the
        // go_temi script.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(page, web.getLastLoadedUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.getLastLoadedUrl().startsWith(
                "javascript:var tsex = document.querySelector('[data-ng-click=\"go_temi()\"]'); if(tsex) tsex.click();"));
    }

    /**
     * The zip is written to Downloads under the fixed name the app looks for, then the app is
     * relaunched so it finds the zip when it starts.
     */
    private File archive(byte[] zip) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File archive = new File(downloads, "epidruchnykyukr_books.zip");
        Files.write(archive.toPath(), zip);
        launch(null);
        return archive;
    }

    @Test
    public void booksArchive() throws Exception {
        // Folder books/8 has no entry of its own in the archive.
        File archive = archive(zip("books/", "", "books/7/", "", "books/7/index.html", "<p>7</p>", "books/8/index.html", "<p>8</p>"));
        // Unzipping runs off the main thread, so until waits for the final toast; the zip is then
        // deleted.
        until(() -> toasts().contains("Розпаковку завершено"));
        assertEquals("<p>7</p>", read(new File(activity.getFilesDir(), "books/7/index.html")));
        assertEquals("<p>8</p>", read(new File(activity.getFilesDir(), "books/8/index.html")));
        assertFalse(archive.exists());
        assertTrue(toasts().contains("Unzipping started"));
        assertTrue(toasts().stream().anyMatch(t -> t.startsWith("Розпаковка архіву ")));
    }

    @Test
    public void booksArchiveRefusesEntriesLeavingTheFolder() throws Exception {
        // The only entry points outside the target folder, so it is refused and the result toast
        // reports it.
        archive(zip("../evil.txt", "x"));
        until(() -> toasts().stream().anyMatch(t -> t.startsWith("Результат розпаковки")));
        assertTrue(toasts().stream().anyMatch(t -> t.contains("outside of target directory")));
        // The entry would resolve into the parent of the files folder, so that is where the test
        // checks that nothing was written.
        assertFalse(new File(activity.getFilesDir().getParentFile(), "evil.txt").exists());
    }

    @Test
    public void fullScreen() {
        idle(100); // first layout
        controller.windowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // The immersive flags are set as soon as the window gains focus.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility());
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // FLAG_FULLSCREEN is added only after a delay: it is absent at first and present after
        // 1000 ms more of looper time.
        assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
        idle(1000);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
    }
}
