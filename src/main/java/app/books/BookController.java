/*
 * Holds state shared by the book screens: a static current book id, book directory and cover byte
 * map, plus the activity, download progress and state that BookDownloadTask updates. Static
 * helpers check connectivity and create directories. interceptFileLink turns a file_link url into
 * an html response that carries a base64 image tag. That tag is cached on disk and served from
 * there while the cached copy is under a year old, or whenever a download fails.
 */
package app.books;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.norvedor.edugames.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shared state of the book screens: current book, download progress and cached cover images.
 */
public final class BookController {
    /**
     * Read by VideoPlayer to build paths under books/<bookId>/materials, so it must be set before
     * a video is played.
     */
    public static String bookId;
    public static String currentBookDir = "";
    public static Map<String, byte[]> cachedBytes;

    static {
        new TreeMap<String, String>() {{
            put("0", "0000");
            put("1", "0001");
            put("2", "0010");
            put("3", "0011");
            put("4", "0100");
            put("5", "0101");
            put("6", "0110");
            put("7", "0111");
            put("8", "1000");
            put("9", "1001");
            put("A", "1010");
            put("B", "1011");
            put("C", "1100");
            put("D", "1101");
            put("E", "1110");
            put("F", "1111");
        }};
        "0123456789ABCDEF".toCharArray();
        "1234567891234567".toCharArray();
        // Keys compare without regard to case, so "Cover.PNG" and "cover.png" name one entry.
        cachedBytes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    public final static String domain = "https://books.example";
    public final static String domain_name_for_display = "books.example";
    public final static String other = "REPLACE_WITH_KEY";
    public MainActivity activity;
    /**
     * Download percent written by onProgressUpdate; -1 means no download is running and is
     * restored by onPostExecute.
     */
    public int progress = -1;
    /**
     * Set to "compl" when a download task finishes, then changed to "error" if the task failed.
     */
    public String state = "";

    /* Loading book data in background */
    public BookDownloadTask downloadTask;

    /**
     * Creates the controller
     * @param activity -- calling activity
     */
    public BookController(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * A null connectivity service or any other exception gives false instead of propagating.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates every missing parent as well; the mkdirs result is not checked, so a failure only
     * shows when files are later written there.
     */
    public static void ensureDirectory(String path) {
        File directory = new File(path);
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
    }

    public int pageIndex;
    /**
     * Serves the image referenced by the file_link parameter of the url
     * as an html img tag with src="data: image/png;base64,..."
     * <br/>
     * The tags are stored in the img_cache directory of the files path; the last-modified
     * file timestamp decides whether a cached image is older than a year and is downloaded again.
     * @param urlString url containing the file_link parameter
     * @return html response with the image tag, or an exception text if nothing could be read
     */
    public final WebResourceResponse interceptFileLink(String urlString) {

        String linkPart = "file_link=";
        String imgRef = urlString.substring(urlString.indexOf(linkPart) + linkPart.length());
        byte[] result;
        // mkdir creates only img_cache itself and relies on the files dir already existing.
        String cacheDir = activity.getFilesDir() + "/img_cache/";
        (new File(cacheDir)).mkdir();
        // The cache file is named after the last path segment, so two urls that end in cover.png
        // share one file.
        final String filepath = cacheDir + imgRef.substring(imgRef.lastIndexOf("/") + 1, imgRef.length());
        try {
            File imgLocalFile = new File(filepath);
            long msAge = 365l * 24l * 60l * 60l * 1000l;
            // lastModified is 0 for a missing file, so validThrough is a year after the epoch and
            // a missing file is always downloaded.
            long validThrough = imgLocalFile.lastModified() + msAge;
            if (validThrough > System.currentTimeMillis()) {
                // A fresh cache jumps to the catch block, which serves the stored file.
                throw new Exception("no need to download");
            }
            URL url = new URL(imgRef);
            URLConnection conn = url.openConnection();
            // If the response carries a Location header, the connection is opened once more on
            // that address.
            String location = conn.getHeaderField("Location");
            if (location != null) {
                url = new URL(location);
                conn = url.openConnection();
            }
            if (conn instanceof HttpURLConnection &&
                    !(((HttpURLConnection) conn).getRequestMethod().equals("GET"))) {
                ((HttpURLConnection) conn).setRequestMethod("GET");
            }
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 1024];
            int readBytes;
            while ((readBytes = is.read(buffer, 0, buffer.length)) > 0) {
                bos.write(buffer, 0, readBytes);
            }
            is.close();
            // The cache stores this whole tag rather than the raw image, so the fallback path can
            // return the file's bytes unchanged.
            String imgSrc = "<img class=\"book_cover_img\" " +
                    "src=\"data: image/png;base64," + Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT) + "\">";
            result = imgSrc.getBytes();
            FileOutputStream fos = new FileOutputStream(filepath);
            fos.write(result);
            fos.close();
        } catch (Exception e) {
            try {
                FileInputStream fis = new FileInputStream(filepath);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 1024];
                int readBytes;
                while ((readBytes = fis.read(buffer, 0, buffer.length)) > 0) {
                    bos.write(buffer, 0, readBytes);
                }
                result = bos.toByteArray();
                fis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // With no readable cache, the page receives "exception:" plus the cache path as
                // html in place of an image.
                String s = "exception:" + filepath;
                return new WebResourceResponse("text/html", "utf-8",
                        new ByteArrayInputStream(s.getBytes()));
            }
        }
        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(result));
    }

}
