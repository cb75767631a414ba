/*
 * Tests for PageClient, the client the WebView asks for resources and page loads. Requests go
 * through request, which returns the WebResourceResponse, or through serve, which gives its body
 * as text. Site URLs map onto files under www, special paths return canned or computed answers,
 * and book archives are downloaded, unpacked and reported through polling. Cover images and
 * catalogue calls are fetched from local servers whose hits are counted, to show when caching
 * spares a download. shouldOverrideUrlLoading and the chrome client's onCloseWindow are checked
 * for how they hand off to other activities.
 */
package com.norvedor.edugames;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import app.books.BookController;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** What PageClient answers the WebView's requests and page loads. */
public class PageClientTest extends AppTestBase {
    /**
     * The site origin whose /page/, /www/ and /books/ paths are answered from local files.
     */
    private static final String SITE = "https://learn.portal.example";

    @Test
    public void servePageFiles() throws Exception {
        file("www/page/a.js", "var a = 1;");
        WebResourceResponse js = request(SITE + "/page/a.js");
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("var a = 1;", body(js));
        // The index's own relative requests come with its base URL.
        file("www/app/start.js", "start();");
        assertEquals("start();", serve("https://learning.example/www/app/start.js"));
        byte[] font = activity.getAssets().open("www/app/resources/fonts/AC Boucle.ttf").readAllBytes();
        // The font's %20 is decoded to a space before the asset is opened.
        assertArrayEquals(font, request("https://learning.example/www/app/resources/fonts/AC%20Boucle.ttf").getData().readAllBytes());
        file("www/books/3/thumbs.js", "var thumbs = {\"1.jpg\": \"AAA\"};");
        request(SITE + "/www/books/3/thumbs.js");
        // Requesting thumbs.js parses its object into dataJson, and dictionary.js, even without
        // /www, into dictionaryJson.
        assertEquals("AAA", activity.dataJson.getString("1.jpg"));
        file("www/books/3/dictionary.js", "dict = {\"letters\": []}");
        request(SITE + "/books/3/dictionary.js");
        assertEquals(0, activity.dictionaryJson.getJSONArray("letters").length());
    }

    @Test
    public void siteUrlsAreRewrittenToWwwPaths() throws Exception {
        file("www/igry/game.html", "game");
        assertEquals("game", serve(SITE + "/www/igry/game.html"));
        file("www/data.json", "{}");
        assertEquals("{}", serve(SITE + "/www/data.json"));
        // Where the system's map lacks js and json, they still get a usable type.
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        // When the MIME map is empty, json and js still get application/json and
        // application/javascript.
        assertEquals("application/json", request(SITE + "/www/data.json").getMimeType());
        assertEquals("application/javascript", request(SITE + "/page/a.js").getMimeType());
        // A missing file is answered with text naming its www-relative path.
        assertEquals("file not found: www/missing.html", serve(SITE + "/missing.html"));
    }

    @Test
    public void defaultPageSetsTheBookAndShowsTheLoader() throws Exception {
        activity.findViewById(R.id.img_loader).setVisibility(View.GONE);
        file("www/default.html", "book page");
        // The id query becomes BookController.bookId and shows the loader with one of the logo
        // hints.
        assertEquals("book page", serve(SITE + "/www/default.html?id=42"));
        assertEquals("42", BookController.bookId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_loader).getVisibility());
        List<String> hints = Arrays.asList(activity.getResources().getStringArray(R.array.logo_hints));
        assertTrue(hints.contains(((TextView) activity.findViewById(R.id.img_loader_text)).getText().toString()));
        // Without its query the page fails, has nothing cached, and is left to the WebView.
        assertNull(request(SITE + "/www/default.html"));
    }

    @Test
    public void blankMapBypassAndGoogleRequests() throws Exception {
        file("www/index.html", "index");
        // about:blank is answered with the index page and source maps with "ok". The bypass name,
        // the fonts host and data: URLs get null, which leaves them to the WebView.
        assertEquals("index", serve("about:blank"));
        assertEquals("ok", serve(SITE + "/www/app.js.map"));
        assertNull(request(SITE + "/www/video-bypas--.mp4"));
        assertNull(request("https://fonts.googleapis.com/css"));
        assertNull(request("data:image/png;base64,AAAA"));
    }

    @Test
    public void specialRequests() throws Exception {
        // Answers with the site's host name.
        assertEquals("learn.portal.example", serve(SITE + "/domain_name_for_display"));
        assertEquals("<html>empty</html>", serve(SITE + "/www/empty.html"));

        List<String> engine = recordEngine();
        // searchText is percent-decoded as UTF-8 (%20 becomes a space) and passed to findAllAsync;
        // other parameters are ignored.
        assertEquals("OK", serve(SITE + "/action_find?searchText=%D1%81%D0%BB%D0%BE%D0%B2%D0%BE%201&x=2"));
        assertTrue(engine.contains("findAllAsync[слово 1]"));
        serve(SITE + "/action_find?searchText=end");
        assertTrue(engine.contains("findAllAsync[end]"));
    }

    @Test
    public void pageLoadedReloadsTheIndexAndHidesTheLoaderAfterTenSeconds() throws Exception {
        activity.pageHtml = "<p>index again</p>";
        // w_l_c reloads activity.pageHtml through loadDataWithBaseURL.
        serve(SITE + "/www/w_l_c");
        assertEquals("<p>index again</p>", web.getLastLoadDataWithBaseURL().data);
        View loader = activity.findViewById(R.id.img_loader);
        Thread.sleep(9000);
        idle(1100);
        // After 9 s of real time and 1.1 s of looper time the loader is still shown; until then
        // waits for it to be hidden.
        assertEquals(View.VISIBLE, loader.getVisibility());
        until(() -> loader.getVisibility() == View.GONE);
    }

    @Test
    public void boxAudio() throws Exception {
        BookController.bookId = "5";
        byte[] sound = {1, 2, 3};
        // Box audio maps to books/<bookId>/materials/storage/book/audio.
        file("books/5/materials/storage/book/audio/box1.mp3", sound);
        file("books/5/secret.mp3", "secret");
        WebResourceResponse audio = request(SITE + "/www/storage/book/audio/box1.mp3");
        assertArrayEquals(sound, audio.getData().readAllBytes());
        assertEquals("not found", serve(SITE + "/www/storage/book/audio/box2.mp3"));
        // A path climbing out of the audio folder gets the same "not found" answer as a missing
        // file.
        assertEquals("not found", serve(SITE + "/www/storage/book/audio/box/../../../../secret.mp3"));
    }

    /**
     * Polls book number book, with the archive address as the query; the answer is JSON with the
     * loaded percent.
     */
    private String poll(int book, String address) throws Exception {
        return serve(SITE + "/www/books/" + book + ".zip?" + address);
    }

    @Test
    public void bookDownload() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Folder b has no entry of its own in the archive.
        String address = server("/book.zip", zip("a/", "", "a/page.html", "<p>1</p>", "b/page.html", "<p>2</p>"), hits) + "/book.zip";
        // The first poll starts the download and answers 1. After "compl", both files exist even
        // though folder b has no entry of its own, and the zip is removed.
        assertEquals("{\"loaded\":\"1\"}", poll(9, address));
        until(() -> client.book.state.equals("compl"));
        assertEquals("<p>1</p>", read(new File(activity.getFilesDir(), "books/9/a/page.html")));
        assertEquals("<p>2</p>", read(new File(activity.getFilesDir(), "books/9/b/page.html")));
        assertFalse(new File(activity.getFilesDir(), "books/9.zip").exists());
        assertEquals("{\"loaded\":\"100\"}", poll(9, address));
        // After 100, a further poll answers 1 again, yet the server has been hit only once.
        assertEquals("{\"loaded\":\"1\"}", poll(9, address));
        idle(100);
        assertEquals(1, hits.get());
        // The archive is tiny, so the size toast reads 0 MB.
        assertTrue(toasts().contains("Буде завантажено 0 Мбайт з Інтернету"));
        assertTrue(toasts().contains("Файл розпаковано, приємного навчання!"));
    }

    @Test
    public void pollAnswersProgressAndError() throws Exception {
        BookController book = client.book;
        book.state = "started";
        book.progress = 40;
        // A started book reports its progress as it is. An error state reports -10, and error with
        // progress -1 reports 1. No download task is created by these polls.
        assertEquals("{\"loaded\":\"40\"}", poll(4, "x"));
        book.state = "error";
        assertEquals("{\"loaded\":\"-10\"}", poll(4, "x"));
        book.progress = -1;
        assertEquals("{\"loaded\":\"1\"}", poll(4, "x"));
        assertNull(book.downloadTask);
    }

    /**
     * Polls book 8, waits for the error state and returns the latest toast.
     */
    private String failedDownload(String address) throws Exception {
        poll(8, address);
        until(() -> client.book.state.equals("error"));
        return toasts().get(toasts().size() - 1);
    }

    @Test
    public void bookDownloadErrors() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves that port refusing
        // connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("Помилка підключення до сервера архівів",
                failedDownload("http://127.0.0.1:" + closedPort + "/8.zip"));
        activity.pageHtml = "<p>index</p>";
        // Clearing state and pageIndex lets the next poll start a fresh download. An unknown host
        // then gives the no-Internet toast and reloads pageHtml.
        client.book.state = "";
        client.book.pageIndex = 0;
        assertEquals("Немає підключення до Інтернету", failedDownload("http://no-such-host.invalid/8.zip"));
        assertEquals("<p>index</p>", web.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void bookDownloadRefusesEntriesLeavingTheFolder() throws Exception {
        String address = server("/", zip("../../evil.txt", "x"), new AtomicInteger()) + "/evil.zip";
        // An entry resolving outside the book folder fails the download, and nothing is written
        // outside it.
        assertTrue(failedDownload(address).contains("Zip entry outside of target directory"));
        assertFalse(new File(activity.getFilesDir(), "evil.txt").exists());
    }

    @Test
    public void coverImages() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        AtomicInteger hits = new AtomicInteger();
        String link = "https://files.portal.example/api/cover?file_link=" + server("/covers/", png, hits) + "/covers/c1.png";
        // The answer is an img tag with the bytes in base64; it is cached under img_cache by file
        // name and reused, so the server is hit once.
        String tag = "<img class=\"book_cover_img\" src=\"data: image/png;base64," + Base64.encodeToString(png, Base64.DEFAULT) + "\">";
        assertEquals(tag, serve(link));
        File cached = new File(activity.getFilesDir(), "img_cache/c1.png");
        assertEquals(tag, read(cached));
        assertEquals(tag, serve(link));
        assertEquals(1, hits.get());
    }

    @Test
    public void coverImagesOfflineUseTheCacheOrAnswerTheException() throws Exception {
        String link = "https://files.portal.example/api/cover?file_link=http://no-such-host.invalid/c2.png";
        File cached = file("img_cache/c2.png", "<img old>");
        // When the host is unreachable, even a two-year-old cached tag is served; without the
        // cache the answer is "exception:" plus the cache path.
        cached.setLastModified(System.currentTimeMillis() - 2L * 365 * 24 * 3600 * 1000);
        assertEquals("<img old>", serve(link));
        cached.delete();
        assertEquals("exception:" + cached.getPath(), serve(link));
    }

    @Test
    public void catalogueExchange() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String origin = server("/api2/", "{\"books\":[1]}".getBytes(UTF_8), hits);
        // api2 calls are fetched from the origin and returned as application/json.
        WebResourceResponse answer = request(origin + "/api2/books.php?list=1");
        assertEquals("application/json", answer.getMimeType());
        assertEquals("{\"books\":[1]}", body(answer));
        // A PRIZNAK query is answered with its own URL and doesn't reach the server, so hits stay
        // at 1.
        assertEquals(origin + "/api2/books.php?PRIZNAK", serve(origin + "/api2/books.php?PRIZNAK"));
        assertEquals(1, hits.get());
    }

    @Test
    public void catalogueExchangeFailedDownloadUsesMode7() throws Exception {
        // When the host is unreachable, the answer is the local not-found text for api2/books.php.
        assertEquals("file not found: api2/books.php",
                serve("http://no-such-host.invalid/api2/books.php?list=1"));
    }

    @Test
    public void zipSourceRequest() throws Exception {
        file("www/books/3.zip", "zip bytes");
        // A query ending in ?source returns the archive file under www/books as it is.
        assertEquals("zip bytes", serve(SITE + "/www/books/3.zip?a?source"));
    }

    @Test
    public void externalLinks() {
        String catalog = SITE + "/catalog/12";
        // Site links outside the book pages are sent to an ACTION_VIEW intent, and the call
        // returns true; store and login links are also handed off.
        assertTrue(client.shouldOverrideUrlLoading(webView, catalog));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(catalog, view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/apps/details?id=com.norvedor.edugames"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://id.example/auth/login"));
        nextStarted();
        nextStarted();
        // The book page stays in the WebView and starts no intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, SITE + "/www/default.html?id=1"));
        assertNull(nextStarted());

        // Closing the window moves the task to the back.
        web.getWebChromeClient().onCloseWindow(webView);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
