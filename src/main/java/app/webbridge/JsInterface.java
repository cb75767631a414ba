/*
 * Exposes the methods that page scripts call. The WebView calls them on its JavaScript bridge
 * thread. Most of them only wrap their arguments in a Runnable from this package and post it with
 * runOnUiThread, so view work happens on the UI thread. Audio is the exception: audio_pause and
 * audio_play drive MediaPlayer instances directly on the bridge thread. The players are keyed by
 * name in the shared players map of MainActivity.AudioPlayers, and lastKey records the last file
 * loaded. Audio files are resolved under the materials folder of the current
 * BookController.bookId, and paths that leave it are refused.
 */
package app.webbridge;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.norvedor.edugames.MainActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileInputStream;

import app.books.BookController;

/**
 * JavaScript bridge exposed to the hybrid web pages.
 */
public class JsInterface {

    /** Fully-qualified class name of the WebView widget. */
    public static final String cls = "android.webkit.WebView";

    /**
     * All shared state is reached through this activity's audioPlayers, and UI posts go through
     * audioPlayers.activity.
     */
    public MainActivity activity;

    public JsInterface(MainActivity context) {
        activity = context;
    }

    /**
     * Returns the result of BookController.isNetworkAvailable straight to the calling script.
     */
    @JavascriptInterface
    public boolean isOnline() {
        return BookController.isNetworkAvailable(activity.audioPlayers.activity);
    }

    @JavascriptInterface
    public void free_memory() {
        activity.audioPlayers.activity.runOnUiThread(new MemoryFreer(activity.audioPlayers));
    }

    /**
     * Does nothing for an unknown key. A paused player keeps its position, so a later audio_play
     * with a "cont" mode can resume it.
     */
    @JavascriptInterface
    public void audio_pause(String key) {
        MediaPlayer mp = activity.audioPlayers.players.get(key);
        if (mp != null)
            mp.pause();
    }

    @JavascriptInterface
    public void zoom_out() {
        activity.audioPlayers.activity.runOnUiThread(new ZoomResetter(activity.audioPlayers));
    }

    /**
     * Plays a file from the current book's materials on the player stored under
     * {@code key}. Mode "cont" resumes that player, "true" loops, and a mode
     * starting with "start" forces playback of the "task" player.
     */
    @JavascriptInterface
    public void audio_play(String key, String fileName, String mode) {

        // Resume path: no reset and no file lookup, and lastKey is left unchanged.
        if (mode.startsWith("cont")) {
            activity.audioPlayers.players.get(key).start();
        } else {

            // Any other mode tears down the existing player for this key and removes it from the
            // map, so playback starts on a freshly created MediaPlayer.
            MediaPlayer mediaPlayer = activity.audioPlayers.players.get(key);
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            activity.audioPlayers.players.remove(key);

            // The key was removed just above, so this lookup finds nothing, and a new player is
            // created with audioPlayers as its completion listener.
            mediaPlayer = activity.audioPlayers.players.get(key);
            if (mediaPlayer == null) {
                activity.audioPlayers.players.put(key, mediaPlayer = new MediaPlayer());
                mediaPlayer.setOnCompletionListener(activity.audioPlayers);
                activity.audioPlayers.lastKey = null;
            }
            try {
                if (activity.audioPlayers.lastKey == null || !activity.audioPlayers.lastKey.equals(fileName) || !key.equals("task")) {
                    mediaPlayer.reset();

                    // Strips the host text, leaving a path inside materials. For example,
                    // "audio/a.mp3" becomes files/books/<bookId>/materials/audio/a.mp3, with a '/'
                    // inserted because the name does not start with one.
                    String tmpFile = fileName.replace("www.example.com", "");
                    String partPath = "/books/" + BookController.bookId + "/materials";
                    // An empty name after stripping makes charAt throw, and the outer catch only
                    // logs it.
                    if (tmpFile.charAt(0) != '/')
                        partPath += "/";
                    partPath += tmpFile;

                    String path = activity.audioPlayers.activity.getFilesDir() + partPath;
                    // Canonical paths resolve "..", so "../x.mp3" ends up outside materials and is
                    // refused with FileNotFoundException. The trailing separator keeps a sibling
                    // folder such as materials2 from matching the prefix.
                    String materialsPath = new File(activity.audioPlayers.activity.getFilesDir()
                            + "/books/" + BookController.bookId + "/materials").getCanonicalPath() + File.separator;
                    if (!new File(path).getCanonicalPath().startsWith(materialsPath))
                        throw new FileNotFoundException(path);
                    FileInputStream fis = new FileInputStream(path);
                    FileDescriptor fd = fis.getFD();
                    try {
                        mediaPlayer.setDataSource(fd);
                    } finally {
                        // setDataSource(FileDescriptor) keeps its own copy of the descriptor, so
                        // the stream can be closed right away, also when the file is refused.
                        fis.close();
                    }

                    // Looping is set only for mode "true". Each call uses a new player, so an
                    // earlier loop setting never carries over.
                    if (mode.equals("true"))
                        mediaPlayer.setLooping(true);
                    // prepare is synchronous, so this bridge call blocks until the file is ready
                    // to play.
                    mediaPlayer.prepare();

                }
                // The "task" player is prepared but not started here; it only starts when the mode
                // begins with "start". Every other key starts at once.
                if (!key.equals("task")) mediaPlayer.start();
                if (mode.startsWith("start")) mediaPlayer.start();

                // Recorded only after a successful load. After an exception, lastKey stays null.
                activity.audioPlayers.lastKey = fileName;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @JavascriptInterface
    public void go_site() {
        // Opens a fixed site address in whatever app handles ACTION_VIEW, called from the bridge
        // thread.
        String url = "http://home.portal.example/";
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.audioPlayers.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void init_thumbs(final String startPage, String endPage) {
        // Both bounds must be non-empty. Otherwise the call is logged and dropped without touching
        // the UI.
        if (startPage == null || startPage.length() == 0 || endPage == null || endPage.length() == 0) {
            Log.d(MainActivity.TAG, "init_thumbs (null or empty)");
            return;
        }

        activity.audioPlayers.activity.runOnUiThread(new ThumbsLoader(activity.audioPlayers, startPage, endPage));
    }

    /**
     * Hands the visibility flag unchanged to a SplashToggler on the UI thread.
     */
    @JavascriptInterface
    public void systemna_zastavka(final boolean visible) {
        activity.audioPlayers.activity.runOnUiThread(new SplashToggler(activity.audioPlayers, visible));
    }

    @JavascriptInterface
    public void init_zmist(final String value) {
        // Same guard as init_thumbs: a null or empty value is logged and ignored.
        if (value == null || value.length() == 0) {
            Log.d(MainActivity.TAG, "init_zmist (null or empty)");
            return;
        }

        activity.audioPlayers.activity.runOnUiThread(new ContentsLoader(activity.audioPlayers, value));
    }

    /**
     * All four strings are passed on as given, nulls included.
     */
    @JavascriptInterface
    public void onovyty_rozdil_temu(final String title, final String subtitle, final String prevPage, final String nextPage) {
        activity.audioPlayers.activity.runOnUiThread(new NewTopicOpener(activity.audioPlayers, title, subtitle, prevPage, nextPage));
    }

    /**
     * There is no empty check here. Null, empty or malformed JSON is caught inside
     * BookmarksLoader, which then installs an empty list.
     */
    @JavascriptInterface
    public void init_bookmarks(final String json) {
        activity.audioPlayers.activity.runOnUiThread(new BookmarksLoader(activity.audioPlayers, json));
    }

    /**
     * The position is passed unchanged to BookmarkOpener, which runs on the UI thread.
     */
    @JavascriptInterface
    public void init_bookmarks_open(final int position) {
        activity.audioPlayers.activity.runOnUiThread(new BookmarkOpener(activity.audioPlayers, position));
    }

    @JavascriptInterface
    public void side_menu_search_results(final String json) {
        // Null or empty JSON is logged and never reaches the UI thread.
        if (json == null || json.length() == 0) {
            Log.d(MainActivity.TAG, "side_menu_search_results (null or empty)");
            return;
        }

        activity.audioPlayers.activity.runOnUiThread(new SearchResultsLoader(activity.audioPlayers, json));
    }

    /**
     * Returns the constant "no" whatever name is passed, as long as audioPlayers is set.
     */
    @JavascriptInterface
    public String buy_needed(String cls) {
        if (activity.audioPlayers == null) {
            throw null;
        }
        return "no";
    }
}
