/*
 * Downloads a book zip from bookUrl to books/<bookId>.zip under the files dir, extracts it into
 * books/<bookId> and then deletes the zip. doInBackground first publishes the negated content
 * length so the UI can announce the size. It then reports 0 to 75 during the download and 75 to 99
 * during extraction, and returns null on success or an error string. onPostExecute turns that
 * result into controller state, a toast and, when space is short, the storage settings screen.
 * Static helpers move cef_pak files into the cache dir and copy streams.
 */
package app.books;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BookDownloadTask extends AsyncTask {

    /**
     * The book directory without an extension; the download is stored beside it as destDir plus
     * .zip.
     */
    public String destDir;
    public String bookUrl;
    public BookController controller;

    public BookDownloadTask(BookController controller, String bookUrl, int bookId) {
        this.controller = controller;
        this.bookUrl = bookUrl;
        String booksRoot = controller.activity.getFilesDir().getAbsolutePath() + "/books/";
        // Creates books/ up front so the zip file can be opened later in doInBackground.
        new File(booksRoot).mkdirs();
        this.destDir = booksRoot + bookId;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public Object doInBackground(Object[] params) {
        File outputFile = new File(destDir + ".zip");
        try {
            // append is false, so any zip left by an earlier attempt is overwritten.
            FileOutputStream fos = new FileOutputStream(outputFile, false);
            HttpURLConnection conn = (HttpURLConnection) new URL(bookUrl).openConnection();
            conn.setRequestMethod("GET");
            InputStream is = conn.getInputStream();
            // This is -1 when the server sends no length.
            int expectedBytes = conn.getContentLength();
            // Room is needed for the zip plus its extracted contents, e.g. 300,000,000 bytes needs
            // 600,000,000 and the message reports 600; with a length of -1 the need is -2 and the
            // check passes.
            long requiredSpace = (long) expectedBytes * 2;
            if (requiredSpace > outputFile.getUsableSpace()) {
                fos.close();
                is.close();
                // The text starts with low_space_mess, which onPostExecute matches to open storage
                // settings.
                return low_space_mess + (requiredSpace / 1000000) + " МБ. Вільними є " +
                        (outputFile.getUsableSpace() / 1000000) + " МБ.";
            }

            // a negative value tells onProgressUpdate the download size
            publishProgress(new Integer[]{-expectedBytes});
            byte[] bufferBytes = new byte[1024 * 1024];
            long totalBytesRead = 0;
            for (int readBytes; (readBytes = is.read(bufferBytes)) > 0; ) {
                totalBytesRead = totalBytesRead + readBytes;
                fos.write(bufferBytes, 0, readBytes);
                // Without a content length (-1) there is no share to report.
                if (expectedBytes > 0)
                    publishProgress(new Integer[]{(int) (totalBytesRead * 75d / expectedBytes)});
            }
            fos.close();
            is.close();

            FileInputStream fis = new FileInputStream(outputFile);
            ZipInputStream zipIS = new ZipInputStream(fis);
            ZipEntry zentry;
            long unzippedBytes = 0L;
            while ((zentry = zipIS.getNextEntry()) != null) {
                if (!zentry.isDirectory()) {
                    // entryFile refuses names that resolve outside destDir, and its IOException
                    // aborts the whole extraction.
                    File entryFile = entryFile(destDir, zentry.getName());
                    // Parents are created for each file because a zip may list a file before its
                    // directory entry, or without one.
                    entryFile.getParentFile().mkdirs();
                    FileOutputStream fileOS = new FileOutputStream(entryFile);
                    byte[] bufferZip = new byte[1024 * 1024];
                    int read;
                    while ((read = zipIS.read(bufferZip)) != -1) {
                        fileOS.write(bufferZip, 0, read);
                    }
                    zipIS.closeEntry();
                    fileOS.close();
                    entryFile.setReadable(true, false);
                } else {
                    File unzipFile = entryFile(destDir, zentry.getName());
                    if (!unzipFile.isDirectory()) {
                        unzipFile.mkdirs();
                    }
                }
                long currentEntryCompressedSize = zentry.getCompressedSize();
                // Compressed sizes summed against the zip's length map extraction onto 75..99,
                // e.g. half the archive gives 75 + 12 = 87.
                unzippedBytes = unzippedBytes + currentEntryCompressedSize;
                publishProgress(new Integer[]{75 + (int) (unzippedBytes * 24d/ outputFile.length())});
            }
            zipIS.close();
            // A zip that cannot be deleted turns an otherwise finished extraction into an error
            // result.
            if (!outputFile.delete()){
                throw new Exception("cant delete z file");
            }
            return null;
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            // toString keeps the exception class name, which onPostExecute searches for to choose
            // its messages.
            return e.toString();
        }
    }

    @Override
    public void onPostExecute(Object result) {
        // State becomes compl after every run; a failure then overwrites it with error.
        controller.state = "compl";
        controller.progress = -1;
        if (result == null) {
            Toast.makeText(controller.activity,
                    "Файл розпаковано, приємного навчання!", Toast.LENGTH_LONG).show();
        } else {
            controller.state = "error";
            controller.activity.loadIndexPage();
            String message = (String) result;
            // Both checks run in turn on the exception text; the low-space text matches neither
            // and is shown unchanged.
            if (message.contains("UnknownHostException")) {
                message = "Немає підключення до Інтернету";
            } if (message.contains("ConnectException")) {
                message = "Помилка підключення до сервера архівів";
            }
            Toast.makeText(controller.activity, message, Toast.LENGTH_LONG).show();
            if (message.contains(low_space_mess)) {
                controller.activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
            }
        }
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        // doInBackground publishes only Integer arrays, so this cast holds.
        Integer[] val = (Integer[]) values;
        // Negative values carry the size, e.g. -300,000,000 announces 300 megabytes; with an
        // unknown length of -1 the first value is +1 and just sets progress to 1.
        if (val[0] < 0) {
            Toast.makeText(controller.activity,
                    "Буде завантажено " + (-val[0] / (1000 * 1000)) + " Мбайт з Інтернету",
                    Toast.LENGTH_LONG).show();
        } else {
            controller.progress = val[0];
        }

    }

    /**
     * Prefix of the low-space result, also used as the marker onPostExecute looks for.
     */
    public static final String low_space_mess = "Увага! Для завантаження підручника необхідно ";

    /**
     * Moves cef_pak and cef_pak_ from the files dir to the cache dir by copying and then deleting;
     * any failure is swallowed and leaves the source file in place.
     */
    public static void moveCefPakToCache(Activity activity) {
        File fCefFiles = new File(activity.getFilesDir().getAbsolutePath() + "/cef_pak");
        File fCefCache = new File(activity.getCacheDir().getAbsolutePath() + "/cef_pak");
        if (fCefFiles.exists()) {
            try {
                FileInputStream fis = new FileInputStream(fCefFiles);
                FileOutputStream fos = new FileOutputStream(fCefCache);
                copyStream(fis, fos);
                fos.close();
                fis.close();
                fCefFiles.delete();
            } catch (Exception e) {
            }
        }

        fCefFiles = new File(activity.getFilesDir().getAbsolutePath() + "/cef_pak_");
        fCefCache = new File(activity.getCacheDir().getAbsolutePath() + "/cef_pak_");
        if (fCefFiles.exists()) {
            try {
                FileInputStream fis = new FileInputStream(fCefFiles);
                FileOutputStream fos = new FileOutputStream(fCefCache);
                copyStream(fis, fos);
                fos.close();
                fis.close();
                fCefFiles.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Canonical paths resolve .. and links, so an entry such as ../x gives a path outside base and
     * is refused; base itself is allowed.
     */
    private static File entryFile(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return target;
    }

    /**
     * Copies in 1 MiB chunks until read returns -1; neither stream is closed here.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024 * 1024];

        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


}
