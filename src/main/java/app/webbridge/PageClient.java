/*
 * Serves the WebView's resource requests from inside the app, routing by substrings of the URL.
 * Marker URLs post UI runnables to the activity thread, and book audio under the materials folder
 * is streamed from files. books.php calls are answered through two Aaa.GetString calls with an
 * optional download in between. Zip URLs start a BookDownloadTask and report its progress through
 * fields on the BookController, and other site paths are answered with bytes from Aaa.GetString.
 * Google APIs hosts and "-bypas--" URLs return null, so the WebView fetches them itself. Failures
 * fall back to a short mp3 body or to BookController.cachedBytes. shouldOverrideUrlLoading sends a
 * fixed set of URLs to an external viewer.
 */
package app.webbridge;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvedor.Aaa;
import com.norvedor.edugames.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import app.books.AudioErrorNotifier;
import app.books.BlankPageHandler;
import app.books.BookController;
import app.books.BookDownloadTask;
import app.books.IndexOpener;
import app.books.PageLoadedNotifier;
import app.books.SearchRunner;
import app.books.ShowUiRunnable;
import app.books.VideoPlayer;

public class PageClient extends WebViewClient {
    /**
     * Shared controller whose progress, state, pageIndex and downloadTask fields carry download
     * state from one request to the next.
     */
    public final BookController book;

    public PageClient(JsInterface jsInterface, BookController book) {
        super();
        this.book = book;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        BookController controller = this.book;
        String pkDir = controller.activity.pkDir;

        // Creates pkDir on any request where it is missing, before it is passed to the runnables
        // or native calls below.
        if (!new File(pkDir).exists())
            new File(pkDir).mkdirs();

        // Requests to Google APIs hosts skip all interception.
        if (!url.contains("googleapis.com")) {

            // Stays null unless a branch sets it. Returning null tells the WebView to load the URL
            // itself.
            WebResourceResponse firstReturnValue = null;

            // The w_l_c marker only posts PageLoadedNotifier, and the request then continues
            // through the routing below.
            if (url.contains("w_l_c"))
                controller.activity.runOnUiThread(new PageLoadedNotifier(controller, pkDir));

            if (url.contains("play_video")) {
                // Expects "...text=<encoded>&file=<name>". For "?text=Hi%20there&file=v.mp4", file
                // is "v.mp4" and text decodes to "Hi there".
                String file = url.split("file=")[1];
                String text = url.split("text=")[1].split("&file=")[0];
                text = Uri.decode(text);

                controller.activity.runOnUiThread(new VideoPlayer(controller, file, text));
                // The play_video, domain and empty.html answers are only stored in
                // firstReturnValue and returned at the end. Their MIME type comes from the URL
                // extension and may be null.
                InputStream is = new ByteArrayInputStream("OK".getBytes());
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(url));
                firstReturnValue = new WebResourceResponse(mimeType, "utf-8", is);
            } else if (url.contains("domain_name_for_display")) {
                InputStream is = new ByteArrayInputStream(("learn.portal.example").getBytes());
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(url));
                firstReturnValue = new WebResourceResponse(mimeType, "utf-8", is);
            } else if (url.contains("empty.html")) {
                InputStream is = new ByteArrayInputStream(("<html>empty</html>").getBytes());
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(url));
                firstReturnValue = new WebResourceResponse(mimeType, "utf-8", is);
            } else {

                // Audio box files are streamed straight from the book's materials folder. A
                // missing file or a path outside it gets a "not found" body, still typed from the
                // URL extension.
                if (url.contains("storage/book/audio/box")) {
                    try {
                        String publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                        // Only the site prefix is removed, so any query string stays part of the
                        // file name.
                        String relativePath = url.replaceFirst("https://learn.portal.example/www/", "");
                        String materialsDir = controller.activity.getFilesDir() + "/books/" + BookController.bookId + "/materials/";
                        String partFile = materialsDir + relativePath;

                        File file = new File(partFile);
                        // Same canonical-prefix check as in JsInterface.audio_play: ".." segments
                        // that resolve outside materials get the not-found body.
                        String materialsPath = new File(materialsDir).getCanonicalPath() + File.separator;
                        InputStream is = null;
                        if (file.exists() && file.getCanonicalPath().startsWith(materialsPath)) {
                            is = new FileInputStream(file);
                        } else {
                            is = new ByteArrayInputStream(("not found").getBytes());

                        }
                        String mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(
                                        MimeTypeMap.getFileExtensionFromUrl(url));
                        WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8",
                                is);
                        return response;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // These marker checks only post UI work, and the request keeps going.
                if (url.contains("index.html") || url.contains("api2/books.php"))
                    controller.activity.runOnUiThread(new IndexOpener(controller));

                if (url.contains("default.html") && !url.contains("referer"))
                    controller.activity.runOnUiThread(new ShowUiRunnable(controller));

                byte[] bytes = null;
                try {
                    // Search requests are handed to SearchRunner on the UI thread, and the page
                    // gets a plain "OK".
                    if (url.contains("action_find") && url.contains("searchText=")) {
                        controller.activity
                                .runOnUiThread(new SearchRunner(controller, url, view));
                        return new WebResourceResponse("text/html", "utf-8",
                                new ByteArrayInputStream("OK".getBytes()));
                    } else {
                        // The rewrite makes the blank page get served below as the local
                        // www/index.html through Aaa.GetString mode 5. It happens after the
                        // index.html check, so IndexOpener is not posted for it.
                        if (url.contains("about:blank")) {
                            url = "www/index.html";
                            controller.activity.runOnUiThread(new BlankPageHandler(controller, view));
                        }
                    }

                    // Returns null so the WebView loads these URLs itself.
                    if (url.contains("-bypas--"))
                        return null;
                    // books.php goes through Aaa.GetString twice: first mode 5, then mode 6 with
                    // the downloaded bytes, or mode 7 with null.
                    if (url.contains("/books.php")) {

                        bytes = Aaa.GetString(5, null, BookController.bookId, controller.activity.getFilesDir().getAbsolutePath(), url, controller.activity.getAssets(), BookController.other, controller.activity, null, pkDir);
                        String answer = "";
                        // An empty result leaves answer empty, so new URL("") throws and mode 7 is
                        // used.
                        if (bytes.length > 0)
                            answer = new String(bytes);

                        // An answer containing PRIZNAK goes back to the page as it is, without the
                        // second call.
                        if (answer.contains("PRIZNAK"))
                            return new WebResourceResponse("application/json", "utf-8",
                                    new ByteArrayInputStream(answer.getBytes()));

                        // Otherwise the native layer returned an address: fetch it, following one redirect
                        byte[] downloaded = null;
                        int mode;
                        try {
                            URLConnection connection = new URL(answer).openConnection();
                            String location = connection.getHeaderField("Location");
                            if (location != null)
                                connection = new URL(location).openConnection();
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            InputStream in = connection.getInputStream();
                            // Reads the whole body into memory in 1 MiB chunks, stopping when read
                            // returns -1 or 0.
                            byte[] chunk = new byte[1048576];
                            int read;
                            while ((read = in.read(chunk)) > 0) {
                                buffer.write(chunk, 0, read);
                            }
                            in.close();
                            downloaded = buffer.toByteArray();
                            mode = 6;
                        } catch (Exception e) {
                            downloaded = null;
                            mode = 7;
                        }

                        bytes = Aaa.GetString(mode, null, BookController.bookId, controller.activity.getFilesDir().getAbsolutePath(), url, controller.activity.getAssets(), BookController.other, controller.activity, downloaded, pkDir);
                        return new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(bytes));
                    } else {
                        // firstReturnValue is still null on this path, so data: URLs are left to
                        // the WebView.
                        if (url.contains("data:"))
                            return firstReturnValue;
                        // .map requests skip the local lookup and get the "ok" text/html
                        // placeholder set after this block.
                        if (!url.endsWith(".map")) {
                            // Turns site URLs into asset-relative paths. Games paths lose the
                            // whole host prefix; other paths have the host replaced by "www". For
                            // example, a site path /www/x.html becomes www/www/x.html and then
                            // www/x.html.
                            if (url.contains("www/igry"))
                                url = url.replaceFirst("https://learn.portal.example/", "");
                            else
                                url = url.replaceFirst("https://learn.portal.example", "www");

                            if (url.contains("www/www"))
                                url = url.replace("www/www", "www");

                            // paramsArr[0] is the path and [1] the first query part. A zip URL
                            // with a second '?' carries its download address in [2].
                            String[] paramsArr = url.split("\\?");

                            String filePath = paramsArr[0];
                            // filePath is a prefix of url, so positions found in either string
                            // line up when the zip number is cut out.
                            int zipIndex = url.indexOf(".zip");

                            if (url.contains(".zip")) {
                                String zipUrl = "";
                                // Only a URL with exactly two '?' gives a zipUrl. With more, it
                                // stays empty and the request is treated as a poll.
                                if (paramsArr.length == 3)
                                    zipUrl = paramsArr[2];
                                // Progress polling. A download starts once per new index while
                                // idle. Each poll is answered with {"loaded": ...}: the
                                // progress while one is set, -10 after an error, 100 once after
                                // completion, otherwise 1.
                                if (zipUrl.length() == 0) {
                                    // Expected state values are "started", "error", "compl" and
                                    // "not started".
                                    if (controller.progress == -1 && !controller.state.equals("started") && !controller.state.equals("error") && !controller.state.equals("compl")) {
                                        // The zip number comes from the name before ".zip" in the
                                        // path, so ".../3.zip?http://host/b.zip" gives 3.
                                        int val = Integer.parseInt(url.substring(filePath.lastIndexOf("/") + 1, zipIndex));
                                        // Polls for the index already started or finished start no
                                        // new download.
                                        if (controller.pageIndex != val) {
                                            // paramsArr[1] is the query after the first '?'.
                                            // Without one this throws before the state changes,
                                            // and the request lands in the catch below.
                                            controller.downloadTask = new BookDownloadTask(controller, paramsArr[1], val);
                                            controller.pageIndex = val;
                                            // State is set before the task is queued, so later
                                            // polls see "started" and skip this branch.
                                            controller.state = "started";
                                            controller.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                                        }
                                    }
                                    if (controller.progress != -1) {
                                        // A progress of 42 gives {"loaded":"42"}, with the number
                                        // quoted as a string.
                                        String text = "{\"loaded\":\"" + controller.progress + "\"}";
                                        if (controller.state.equals("error"))
                                            text = "{\"loaded\":\"-10\"}";
                                        return new WebResourceResponse("text/plain", "utf-8",
                                                new ByteArrayInputStream(text.getBytes()));
                                    }
                                    String loadedJson = "{\"loaded\":\"1\"}";
                                    if (controller.state.equals("compl")) {
                                        loadedJson = "{\"loaded\":\"100\"}";
                                        // 100 is reported only once, because the state is reset
                                        // here for the next download.
                                        controller.state = "not started";
                                    }
                                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(loadedJson.getBytes()));

                                } else {

                                    // A zip URL carrying a download address is passed whole, query
                                    // included, to mode 8, and its bytes are returned as plain
                                    // text.
                                    bytes = Aaa.GetString(8, null, BookController.bookId, controller.activity.getFilesDir().getAbsolutePath(), url, controller.activity.getAssets(), BookController.other, controller.activity, null, pkDir);
                                    WebResourceResponse response = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(bytes));
                                    return response;
                                }
                            } else {
                                // Links to the file host are answered entirely by
                                // BookController.interceptFileLink.
                                if (url.contains("files.portal.example")) {
                                    return controller.interceptFileLink(url);
                                } else {
                                    // For default.html the query stays on the path, and the text
                                    // after its first '=' becomes the current book. For example,
                                    // www/default.html?id=42 sets bookId "42". Without a query,
                                    // paramsArr[1] throws and the catch below takes over.
                                    if (filePath.contains("default.html")) {
                                        filePath += "?" + paramsArr[1];
                                        BookController.bookId = paramsArr[1].substring(paramsArr[1].indexOf("=") + 1);
                                    }

                                    String ext = MimeTypeMap.getFileExtensionFromUrl(url);

                                    String mimeType = MimeTypeMap
                                            .getSingleton()
                                            .getMimeTypeFromExtension(
                                                    MimeTypeMap
                                                            .getFileExtensionFromUrl(url));
                                    // When MimeTypeMap has no entry, js and json get explicit
                                    // types. Other unknown extensions keep a null type.
                                    if (mimeType == null) {
                                        if (ext.equals("js"))
                                            mimeType = "application/javascript";
                                        if (ext.equals("json"))
                                            mimeType = "application/json";
                                    }
                                    // filePath is passed here without the query, except for
                                    // default.html, whereas the zip branch passes the full url.
                                    bytes = Aaa.GetString(5, null, BookController.bookId, controller.activity.getFilesDir().getAbsolutePath(), filePath, controller.activity.getAssets(), BookController.other, controller.activity, null, pkDir);
                                    String str = new String(bytes);
                                    // Parsing starts at the first '{', so a script that assigns an
                                    // object literal yields that object. With no '{', pos is -1,
                                    // substring throws, and the catch below answers.
                                    int pos = str.indexOf("{");
                                    if ((filePath.contains("thumbs.js")) && !str.contains("file not found")) {
                                        String json = str.substring(pos);
                                        // Serving these files also stores their parsed data on the
                                        // activity for later use by the app.
                                        controller.activity.dataJson = new JSONObject(json);
                                    }

                                    if ((filePath.contains("dictionary.js")) && !str.contains("file not found")) {
                                        String json = str.substring(pos);
                                        controller.activity.dictionaryJson = new JSONObject(json);
                                    }

                                    // tutorial.json is always typed as JSON, whatever the lookup
                                    // above found.
                                    if (filePath.contains("tutorial.json")) {
                                        mimeType = "application/json";
                                    }

                                    // The bytes are returned whatever they hold, including a "file
                                    // not found" body.
                                    firstReturnValue = new WebResourceResponse(mimeType, "utf-8", new ByteArrayInputStream(bytes));
                                    return firstReturnValue;
                                }
                            }
                        }

                        // Reached only for .map URLs.
                        firstReturnValue = new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("ok".getBytes()));

                    }

                } catch (Exception e) {
                    // Any failure above ends here. mp3 requests get a short placeholder body plus
                    // a UI notice. Other URLs are looked up in cachedBytes by their path relative to
                    // the asset www folder.
                    e.printStackTrace();
                    // encoding changes only on the mp3 path, which returns at once, so cached
                    // bytes are always served as utf-8.
                    String encoding = "utf-8";

                    if (url.endsWith(".mp3")) {

                        controller.activity.runOnUiThread(new AudioErrorNotifier(controller));
                        try {
                            encoding = "application/octet-stream";
                            byte[] bs = {3, 4, 5, 6, 3};
                            InputStream is = new ByteArrayInputStream(bs);
                            firstReturnValue = new WebResourceResponse("audio/mpeg", encoding, is);
                            return firstReturnValue;
                        } catch (Exception e1) {
                        }
                    }


                    url = url.replace("file:///android_asset/www/", "");
                    bytes = BookController.cachedBytes.get(url);

                    // A URL with nothing cached, such as multimedia.html, returns null, so the
                    // WebView loads it itself.
                    if (bytes != null) {
                        InputStream is = new ByteArrayInputStream(bytes);
                        // Cached entries are always typed text/html, whatever their extension.
                        firstReturnValue = new WebResourceResponse("text/html", encoding, is);
                    }
                }

            }
            return firstReturnValue;
        } else {
            return null;
        }
    }

    /**
     * Returns true only for the fixed URLs below, so the WebView does not load them and an
     * external ACTION_VIEW handler gets them instead. Every other URL loads in the WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        BookController controller = this.book;
        if (controller == null) {
            throw null;
        }
        if (url.equals("https://learn.portal.example") || url.equals("https://learn.portal.example/") || url.contains("https://learn.portal.example/catalog/") || url.equals("https://learn.portal.example/personal/ugoda.php") || url.contains("//ds.lifecell") || url.contains("/auth/") || url.contains("https://learn.portal.example/subscribe/index.php?login") || url.contains("apps/details?id=com.norvedor.edugames")) {
            handled = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                controller.activity.startActivity(intent);
            } catch (Exception e) {
                // A missing handler is only logged. handled stays true, so the WebView still does
                // not load the URL.
                Log.e(MainActivity.TAG, url);
                e.printStackTrace();
            }

        }
        return handled;
    }
}
